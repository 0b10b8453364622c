/*
 * Builds an add or edit form for a service in code, inside the injected container: a designation
 * field, a head-of-service combo and three checkbox lists for consultation types, doctors and
 * assistants. init must run after FXML injection. It builds the layout and starts one background
 * thread that loads the three reference lists in sequence, then fills the checkboxes and the combo
 * on the JavaFX thread, ticking the ids held by the existing service. Validation posts the
 * designation, the chosen head and the ticked ids to a create or modify route, and control is
 * handed back through the onRetour callback on success or on cancel.
 */
package alriren.etablissement.Services;

import alriren.Helpers.I18n;
import alriren.Helpers.Json;
import alriren.Helpers.NetworkApi;
import alriren.Helpers.Ui;
import alriren.Models.ModeleService;
import alriren.Routage.ExternalRouteEtab;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javafx.application.Platform;
import javafx.fxml.FXML;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.control.ScrollPane;
import javafx.scene.control.TextField;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.VBox;
import javafx.util.StringConverter;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Formulaire ajout/modification d'un service :
 * <ul>
 *   <li><b>Désignation</b> (champ texte).</li>
 *   <li><b>Types de consultation</b> : sélection multiple (cases à cocher).</li>
 *   <li><b>Chef de service</b> : sélection dans les médecins de l'établissement.</li>
 *   <li><b>Médecins</b> et <b>Assistants</b> : sélection multiple.</li>
 * </ul>
 * Charge les référentiels (types, médecins, assistants) puis envoie le tout
 * (types_consultation, medecins, assistants, chef_service_id).
 */
public class FXMLServiceFormController {

    @FXML
    private VBox corps;
    @FXML
    private Button btnAnnuler;
    @FXML
    private Button btnValider;

    /**
     * Service being edited. Null means creation, which selects the create route and leaves no
     * boxes ticked.
     */
    private ModeleService existant;
    /**
     * Callback run to leave the form, on cancel or after a successful save. It may be null.
     */
    private Runnable onRetour;

    private TextField champDesignation;
    private ComboBox<String[]> comboChef; // [id, libellé]

    /** Une ligne cochable : identifiant + case à cocher. */
    private static class Option {
        final String id;
        final String libelle;
        final CheckBox caseACocher;

        Option(String id, String libelle) {
            this.id = id;
            this.libelle = libelle;
            this.caseACocher = new CheckBox(libelle);
            // The text colour is set inline, and an inline style takes precedence over stylesheet
            // rules for this checkbox.
            this.caseACocher.setStyle("-fx-text-fill: #1f2937;");
        }
    }

    private final List<Option> optionsTypes = new ArrayList<>();
    private final List<Option> optionsMedecins = new ArrayList<>();
    private final List<Option> optionsAssistants = new ArrayList<>();

    private VBox listeTypes;
    private VBox listeMedecins;
    private VBox listeAssistants;
    /**
     * Last load failure message, written by the background loader and read once the lists are
     * filled. When several routes fail, the last one overwrites the others.
     */
    private String erreurChargement;

    /** Initialise le formulaire. Si {@code existant} est null, il s'agit d'un ajout. */
    public void init(ModeleService existant, Runnable onRetour) {
        this.existant = existant;
        this.onRetour = onRetour;
        btnAnnuler.setText(I18n.t("commun.annuler"));
        btnValider.setText(I18n.t("commun.enregistrer"));

        // In add mode the field starts empty; in edit mode it shows the current designation.
        champDesignation = new TextField(existant == null ? "" : existant.getDesignation());
        champDesignation.setPromptText(I18n.t("servicesEtab.designation"));

        comboChef = new ComboBox<>();
        comboChef.setPromptText(I18n.t("servicesEtab.chefPrompt"));
        comboChef.setMaxWidth(Double.MAX_VALUE);
        // The combo displays the label at index 1. fromString is not relied on because the combo
        // is not made editable here.
        comboChef.setConverter(new StringConverter<String[]>() {
            @Override
            public String toString(String[] item) {
                return item == null ? "" : item[1];
            }

            @Override
            public String[] fromString(String s) {
                return null;
            }
        });

        // Ligne du haut : Désignation + Chef de service
        VBox colDesignation = champ(I18n.t("servicesEtab.designation"), champDesignation);
        VBox colChef = champ(I18n.t("servicesEtab.chef"), comboChef);
        HBox.setHgrow(colDesignation, Priority.ALWAYS);
        HBox.setHgrow(colChef, Priority.ALWAYS);
        HBox ligneHaut = new HBox(18, colDesignation, colChef);

        // Trois sélections multiples côte à côte
        listeTypes = new VBox(6);
        listeMedecins = new VBox(6);
        listeAssistants = new VBox(6);
        HBox ligneSelections = new HBox(16,
                colonneSelection(I18n.t("servicesEtab.typesConsultation"), listeTypes),
                colonneSelection(I18n.t("servicesEtab.medecins"), listeMedecins),
                colonneSelection(I18n.t("servicesEtab.assistants"), listeAssistants));
        VBox.setVgrow(ligneSelections, Priority.ALWAYS);

        // The built rows are appended after any children the FXML container already has.
        corps.getChildren().addAll(ligneHaut, ligneSelections);

        // Loading starts only after the lists and the combo exist, since the loader fills them.
        chargerDonnees();
    }

    private VBox champ(String titre, Node node) {
        Label lbl = new Label(titre);
        lbl.getStyleClass().add("section-titre");
        return new VBox(4, lbl, node);
    }

    /** Carte de sélection multiple (case à cocher) dans un défilement. */
    private VBox colonneSelection(String titre, VBox conteneurListe) {
        Label lbl = new Label(titre);
        lbl.getStyleClass().add("section-titre");
        // Each list scrolls on its own and grows with its card. fitToWidth stretches the
        // checkboxes to the column width.
        ScrollPane sc = new ScrollPane(conteneurListe);
        sc.setFitToWidth(true);
        sc.setStyle("-fx-background-color: transparent;");
        VBox.setVgrow(sc, Priority.ALWAYS);
        VBox carte = new VBox(10, lbl, sc);
        carte.getStyleClass().add("carte");
        carte.setPadding(new Insets(16));
        carte.setPrefWidth(320);
        HBox.setHgrow(carte, Priority.ALWAYS);
        return carte;
    }

    // ---------------------------------------------------------------------
    // Chargements
    // ---------------------------------------------------------------------

    private void chargerDonnees() {
        // The three routes are fetched one after the other on one thread. The doctor list feeds
        // both the doctor checkboxes and the head combo.
        new Thread(() -> {
            List<String[]> types = charger("/api/v1/etablissement/types-consultation/all", "designation");
            List<String[]> medecins = charger("/api/v1/etablissement/liste-medecins-filtrage", null);
            List<String[]> assistants = charger("/api/v1/etablissement/liste-assistants", null);

            Platform.runLater(() -> {
                remplir(optionsTypes, listeTypes, types,
                        existant == null ? null : existant.getTypesConsultationIds());
                remplir(optionsMedecins, listeMedecins, medecins,
                        existant == null ? null : existant.getMedecinsIds());
                remplir(optionsAssistants, listeAssistants, assistants,
                        existant == null ? null : existant.getAssistantsIds());

                // Items are appended rather than replaced; the combo is filled by this single load
                // started from init.
                comboChef.getItems().addAll(medecins);
                // The current head is preselected only if it is among the loaded doctors.
                // Otherwise the combo stays empty and valider rejects the form until a head is
                // picked.
                if (existant != null && existant.getChefServiceId() != null) {
                    for (String[] m : medecins) {
                        if (existant.getChefServiceId().equals(m[0])) {
                            comboChef.setValue(m);
                            break;
                        }
                    }
                }
                if (erreurChargement != null) {
                    // In edit mode a failed load blocks saving, since a list left empty would post
                    // an empty id array and so clear that part of the service. In add mode saving
                    // stays possible.
                    btnValider.setDisable(existant != null);
                    Ui.erreur(erreurChargement);
                }
            });
        }).start();
    }

    /** Charge une liste [id, libellé] depuis {@code route}. */
    private List<String[]> charger(String route, String champLibelle) {
        List<String[]> items = new ArrayList<>();
        try {
            JSONObject rep = NetworkApi.httpGet(route);
            if (rep != null && rep.optInt("http_status") == 200) {
                JSONArray arr = rep.optJSONArray("data");
                if (arr != null) {
                    for (int i = 0; i < arr.length(); i++) {
                        JSONObject e = arr.optJSONObject(i);
                        if (e == null) {
                            continue;
                        }
                        // The id comes from id, else from _id. Entries with neither, or with an
                        // empty id, are skipped.
                        String id = e.optString("id", e.optString("_id", null));
                        // Without a label field, the label joins nom and prenom and is then
                        // trimmed: nom "A" with no prenom gives "A" rather than "A ".
                        String label = champLibelle != null
                                ? e.optString(champLibelle, "")
                                : (e.optString("nom", "") + " " + e.optString("prenom", "")).trim();
                        if (id == null || id.isEmpty()) {
                            continue;
                        }
                        items.add(new String[]{id, label});
                    }
                }
            } else if (rep != null) {
                // A non-200 reply records the server message, or the generic server error, and the
                // list still comes back empty.
                erreurChargement = rep.optString("message", I18n.t("commun.erreurServeur"));
            }
        } catch (Exception ignorée) {
            // Référentiel indisponible : la liste reste vide, l'erreur est affichée et une modification ne peut être enregistrée.
            erreurChargement = I18n.t("commun.erreurReseau");
        }
        return items;
    }

    /** Remplit une liste d'options, en cochant celles déjà sélectionnées. */
    private void remplir(List<Option> options, VBox conteneur, List<String[]> items, List<String> dejaSelectionnes) {
        options.clear();
        conteneur.getChildren().clear();
        // The map serves as a set of ids to tick. Duplicate ids collapse to one key, and ids
        // absent from the loaded items tick nothing.
        Map<String, Boolean> selection = new LinkedHashMap<>();
        if (dejaSelectionnes != null) {
            for (String id : dejaSelectionnes) {
                selection.put(id, true);
            }
        }
        for (String[] it : items) {
            Option opt = new Option(it[0], it[1]);
            if (selection.containsKey(it[0])) {
                opt.caseACocher.setSelected(true);
            }
            options.add(opt);
            conteneur.getChildren().add(opt.caseACocher);
        }
        // An empty list shows a placeholder label instead of blank space. The label is not an
        // Option, so it never reaches the posted ids.
        if (items.isEmpty()) {
            Label vide = new Label(I18n.t("commun.aucuneDonnee"));
            vide.setAlignment(Pos.CENTER);
            conteneur.getChildren().add(vide);
        }
    }

    /** Ids des cases cochées d'une liste d'options. */
    private JSONArray idsSelectionnes(List<Option> options) {
        // Only ticked boxes contribute, in list order. With nothing ticked the result is an empty
        // array, which is still sent.
        JSONArray ids = new JSONArray();
        for (Option opt : options) {
            if (opt.caseACocher.isSelected()) {
                ids.put(opt.id);
            }
        }
        return ids;
    }

    // ---------------------------------------------------------------------
    // Actions
    // ---------------------------------------------------------------------

    @FXML
    private void annuler() {
        if (onRetour != null) {
            onRetour.run();
        }
    }

    @FXML
    private void valider() {
        String designation = champDesignation.getText() == null ? "" : champDesignation.getText().trim();
        String[] chef = comboChef.getValue();
        // A designation and a head are required; the three lists may all be left empty.
        if (designation.isEmpty() || chef == null) {
            Ui.erreur(I18n.t("servicesEtab.saisieInvalide"));
            return;
        }
        JSONObject corps = new JSONObject();
        Json.put(corps, "designation", designation);
        Json.put(corps, "chef_service_id", chef[0]);
        Json.put(corps, "types_consultation", idsSelectionnes(optionsTypes));
        Json.put(corps, "medecins", idsSelectionnes(optionsMedecins));
        Json.put(corps, "assistants", idsSelectionnes(optionsAssistants));

        // The button stays disabled during the request so repeated clicks cannot post twice. It is
        // re-enabled on the JavaFX thread whatever the outcome.
        btnValider.setDisable(true);
        new Thread(() -> {
            boolean succès = false;
            String message = I18n.t("commun.erreurServeur");
            try {
                // Creation posts to the collection route, while editing posts to the route built
                // from the existing service's id.
                String route = existant == null
                        ? "/api/v1/etablissement/services"
                        : ExternalRouteEtab.serviceModifier(existant.getId());
                JSONObject rep = NetworkApi.httpPost(corps, route);
                // A status below 400 counts as success. Otherwise the server message, or else the
                // generic error, is shown and the form stays open for another try.
                if (rep != null && rep.optInt("http_status") < 400) {
                    succès = true;
                } else if (rep != null) {
                    message = rep.optString("message", message);
                }
            } catch (Exception e) {
                message = I18n.t("commun.erreurReseau");
            }
            final boolean ok = succès;
            final String msg = message;
            Platform.runLater(() -> {
                btnValider.setDisable(false);
                if (ok) {
                    if (onRetour != null) {
                        onRetour.run();
                    }
                } else {
                    Ui.erreur(msg);
                }
            });
        }).start();
    }
}
