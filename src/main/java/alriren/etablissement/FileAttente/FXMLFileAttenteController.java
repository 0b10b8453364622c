/*
 * Runs a daily waiting-queue screen. It loads the day's queue from the server and shows each entry
 * in a table with a status badge and a per-row combo for changing the status; it also lets the
 * user call the next number or add a patient. Every server call runs on a new background thread,
 * and all UI changes go back through Platform.runLater. Each write (call next, change status, add)
 * ends by calling charger, so the table is rebuilt from the server rather than edited locally.
 * dateJour is set only by a successful charger and is sent by the call-next and add requests, so
 * it is null until the first load succeeds.
 */
package alriren.etablissement.FileAttente;

import alriren.Helpers.I18n;
import alriren.Helpers.Json;
import alriren.Helpers.NetworkApi;
import alriren.Helpers.Ui;
import alriren.Models.ModeleFileAttente;
import alriren.Models.ModelePatient;
import alriren.Models.ModelePatientLibre;
import alriren.Routage.ExternalRouteEtab;

import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.ResourceBundle;

import javafx.application.Platform;
import javafx.beans.property.SimpleObjectProperty;
import javafx.collections.FXCollections;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.geometry.Insets;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.control.TableCell;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.control.TextField;
import javafx.scene.control.cell.PropertyValueFactory;
import javafx.scene.layout.GridPane;
import javafx.util.Callback;
import javafx.util.StringConverter;

import org.json.JSONArray;
import org.json.JSONObject;

public class FXMLFileAttenteController implements Initializable {

    /**
     * Pairs of server status code and I18n key. libelleStatut and the action combo both read this
     * table, and its order sets the order of the combo entries.
     */
    private static final String[][] STATUTS = {
        {"en_attente", "queue.enAttente"},
        {"en_cours", "queue.enCours"},
        {"termine", "queue.termine"},
        {"annule", "queue.annule"},
        {"absent", "queue.absent"}
    };

    @FXML
    private Label lblDateJour;

    @FXML
    private Label lblProchain;

    @FXML
    private Button btnAppeler;

    @FXML
    private Button btnAjouter;

    @FXML
    private TableView<ModeleFileAttente> tableFile;

    /**
     * The day returned by the last successful load. It is written on the FX thread in charger and
     * read later when calling the next number or building an add request.
     */
    private String dateJour;

    @Override
    public void initialize(URL location, ResourceBundle resources) {
        btnAppeler.setText(I18n.t("queue.appeler"));
        btnAjouter.setText("+ " + I18n.t("commun.ajouter"));
        // Columns are added only once, here. charger only replaces the items, so calling
        // construireColonnes again would add every column a second time.
        construireColonnes();
        charger();
    }

    // ------------------------------------------------------------ colonnes

    private void construireColonnes() {
        TableColumn<ModeleFileAttente, Integer> colonneNumero = new TableColumn<>(I18n.t("queue.numero"));
        // PropertyValueFactory looks up the named property on ModeleFileAttente by reflection, so
        // renaming the model accessor leaves these cells empty without a compile error.
        colonneNumero.setCellValueFactory(new PropertyValueFactory<ModeleFileAttente, Integer>("numero"));
        colonneNumero.setPrefWidth(70);

        TableColumn<ModeleFileAttente, String> colonneNom = new TableColumn<>(I18n.t("queue.patient"));
        colonneNom.setCellValueFactory(new PropertyValueFactory<ModeleFileAttente, String>("patientNomComplet"));
        colonneNom.setPrefWidth(200);

        TableColumn<ModeleFileAttente, String> colonneMotif = new TableColumn<>(I18n.t("queue.motif"));
        colonneMotif.setCellValueFactory(new PropertyValueFactory<ModeleFileAttente, String>("motif"));
        colonneMotif.setPrefWidth(200);

        TableColumn<ModeleFileAttente, ModeleFileAttente> colonneStatut = new TableColumn<>(I18n.t("queue.statut"));
        // The cell value is the whole row object rather than one field, so the cell factory can
        // read the status from the item.
        colonneStatut.setCellValueFactory(data
                -> new SimpleObjectProperty<ModeleFileAttente>(data.getValue()));
        colonneStatut.setPrefWidth(130);
        colonneStatut.setCellFactory(new Callback<TableColumn<ModeleFileAttente, ModeleFileAttente>, TableCell<ModeleFileAttente, ModeleFileAttente>>() {
            @Override
            public TableCell<ModeleFileAttente, ModeleFileAttente> call(TableColumn<ModeleFileAttente, ModeleFileAttente> param) {
                return new TableCell<ModeleFileAttente, ModeleFileAttente>() {
                    @Override
                    protected void updateItem(ModeleFileAttente item, boolean empty) {
                        super.updateItem(item, empty);
                        // The badge gets the localized label and the raw code. For status
                        // "en_cours" the text comes from key queue.enCours and the second argument
                        // is "en_cours".
                        setGraphic(empty || item == null ? null
                                : Ui.badge(FXMLFileAttenteController.libelleStatut(item.getStatut()), item.getStatut()));
                    }
                };
            }
        });

        TableColumn<ModeleFileAttente, ModeleFileAttente> colonneAction = new TableColumn<>(I18n.t("queue.changerStatut"));
        colonneAction.setCellValueFactory(data
                -> new SimpleObjectProperty<ModeleFileAttente>(data.getValue()));
        colonneAction.setPrefWidth(180);
        colonneAction.setCellFactory(new Callback<TableColumn<ModeleFileAttente, ModeleFileAttente>, TableCell<ModeleFileAttente, ModeleFileAttente>>() {
            @Override
            public TableCell<ModeleFileAttente, ModeleFileAttente> call(TableColumn<ModeleFileAttente, ModeleFileAttente> param) {
                return new TableCell<ModeleFileAttente, ModeleFileAttente>() {
                    @Override
                    protected void updateItem(ModeleFileAttente item, boolean empty) {
                        super.updateItem(item, empty);
                        if (empty || item == null) {
                            setGraphic(null);
                            return;
                        }
                        // A fresh combo is built on each updateItem because cells are reused for
                        // other rows as the table scrolls. The action handler captures this call's
                        // item, so it always targets the row currently shown.
                        ComboBox<String[]> combo = new ComboBox<>();
                        combo.getItems().addAll(FXMLFileAttenteController.STATUTS);
                        combo.setConverter(new StringConverter<String[]>() {
                            @Override
                            public String toString(String[] paire) {
                                return paire == null ? "" : I18n.t(paire[1]);
                            }

                            @Override
                            public String[] fromString(String string) {
                                return null;
                            }
                        });
                        // Preselects the pair whose code matches the current status. A status
                        // missing from STATUTS leaves the combo with no value.
                        for (String[] paire : STATUTS) {
                            if (paire[0].equals(item.getStatut())) {
                                combo.setValue(paire);
                            }
                        }
                        // The handler is installed after setValue, so preselecting does not
                        // trigger a server call. Picking the status the row already has is also
                        // skipped by the comparison below.
                        combo.setOnAction(event -> {
                            String[] choix = combo.getValue();
                            if (choix != null && !choix[0].equals(item.getStatut())) {
                                changerStatut(item, choix[0]);
                            }
                        });
                        setGraphic(combo);
                    }
                };
            }
        });

        tableFile.getColumns().add(colonneNumero);
        tableFile.getColumns().add(colonneNom);
        tableFile.getColumns().add(colonneMotif);
        tableFile.getColumns().add(colonneStatut);
        tableFile.getColumns().add(colonneAction);
        tableFile.setColumnResizePolicy(TableView.CONSTRAINED_RESIZE_POLICY);
        // The placeholder is shown when the loaded list is empty.
        tableFile.setPlaceholder(new Label(I18n.t("queue.vide")));
    }

    // ------------------------------------------------------------ chargements

    private void charger() {
        // Only an http_status of 200 updates the screen. Any other status is ignored without a
        // message, and an exception shows the network error. When data is missing, the date falls
        // back to "" and the next number to 1. For example, prochain_numero 7 yields the label
        // text ending in " : 7".
        new Thread(() -> {
            try {
                JSONObject reponse = NetworkApi.httpGet("/api/v1/etablissement/file-attente");
                if (reponse != null && reponse.optInt("http_status") == 200) {
                    JSONObject data = reponse.optJSONObject("data");
                    List<ModeleFileAttente> file = new ArrayList<ModeleFileAttente>();
                    String date = (data != null) ? data.optString("date", "") : "";
                    int prochain = (data != null) ? data.optInt("prochain_numero", 1) : 1;
                    if (data != null) {
                        JSONArray items = data.optJSONArray("items");
                        if (items != null) {
                            for (int i = 0; i < items.length(); i++) {
                                file.add(ModeleFileAttente.fromJson(items.optJSONObject(i)));
                            }
                        }
                    }
                    // date, prochain and file are final locals copied into this lambda, so the
                    // fields and controls are only touched on the FX thread.
                    Platform.runLater(() -> {
                        dateJour = date;
                        lblDateJour.setText(I18n.t("queue.fileDuJour") + " : " + date);
                        lblProchain.setText(I18n.t("queue.prochainNumero") + " : " + prochain);
                        tableFile.setItems(FXCollections.observableArrayList(file));
                    });
                }
            } catch (Exception e) {
                Platform.runLater(() -> Ui.erreur(I18n.t("commun.erreurReseau")));
            }
        }).start();
    }

    @FXML
    private void appelerProchain() {
        new Thread(() -> {
            try {
                // Sends the date of the last load. A status of 400 or more shows the server
                // message, or the "none waiting" text when there is no message. A null response or
                // a lower status shows nothing.
                JSONObject requete = Json.put(new JSONObject(), "date", dateJour);
                JSONObject reponse = NetworkApi.httpPost(requete, "/api/v1/etablissement/file-attente/prochain");
                if (reponse != null && reponse.optInt("http_status") >= 400) {
                    String message = reponse.optString("message", I18n.t("queue.aucunEnAttente"));
                    Platform.runLater(() -> Ui.erreur(message));
                }
            } catch (Exception e) {
                Platform.runLater(() -> Ui.erreur(I18n.t("commun.erreurReseau")));
            }
            // Reached after success, error or exception alike. It runs on this background thread,
            // which then starts another thread for the reload.
            charger();
        }).start();
    }

    private void changerStatut(ModeleFileAttente item, String statut) {
        new Thread(() -> {
            try {
                JSONObject requete = Json.put(new JSONObject(), "statut", statut);
                // The route is built from the entry's id, and only the new status code goes in the
                // body.
                JSONObject reponse = NetworkApi.httpPost(requete, ExternalRouteEtab.fileAttenteStatut(item.getId()));
                if (reponse != null && reponse.optInt("http_status") >= 400) {
                    String message = reponse.optString("message", I18n.t("commun.erreurServeur"));
                    Platform.runLater(() -> Ui.erreur(message));
                }
            } catch (Exception e) {
                Platform.runLater(() -> Ui.erreur(I18n.t("commun.erreurReseau")));
            }
            // Reloads even after a failure, so the combo returns to the status the server holds.
            charger();
        }).start();
    }

    // ------------------------------------------------------------ ajout

    @FXML
    private void ajouter() {
        // The button stays disabled while both lists load, so a second click cannot open a second
        // dialog. It is re-enabled on the FX thread just before the form opens.
        btnAjouter.setDisable(true);
        new Thread(() -> {
            // The two lists are fetched one after the other on this thread. Each catches its own
            // errors, queues its own message and returns a possibly empty list, so the form opens
            // in every case.
            List<ModelePatient> autorises = chargerPatients();
            List<ModelePatientLibre> libres = chargerLibres();
            Platform.runLater(() -> {
                btnAjouter.setDisable(false);
                ouvrirFormulaireAjout(autorises, libres);
            });
        }).start();
    }

    /**
     * Runs on the FX thread. showAndWait blocks here until the modal form is closed, and only the
     * final POST goes to a background thread.
     */
    private void ouvrirFormulaireAjout(List<ModelePatient> autorises, List<ModelePatientLibre> libres) {
        GridPane grille = new GridPane();
        grille.setHgap(12);
        grille.setVgap(10);
        grille.setPadding(new Insets(4));

        ComboBox<String> comboType = new ComboBox<>();
        comboType.getItems().addAll(I18n.t("queue.patientAutorise"), I18n.t("queue.patientLibre"));
        comboType.getSelectionModel().selectFirst();

        ComboBox<ModelePatient> comboAutorise = new ComboBox<>();
        comboAutorise.getItems().addAll(autorises);
        // The combos are never made editable, so fromString is not used to parse typed text and
        // can return null.
        comboAutorise.setConverter(new StringConverter<ModelePatient>() {
            @Override
            public String toString(ModelePatient object) {
                return object == null ? "" : object.getNomComplet() + " (" + object.getTelephone() + ")";
            }

            @Override
            public ModelePatient fromString(String string) {
                return null;
            }
        });
        comboAutorise.setMaxWidth(Double.MAX_VALUE);

        ComboBox<ModelePatientLibre> comboLibre = new ComboBox<>();
        comboLibre.getItems().addAll(libres);
        comboLibre.setConverter(new StringConverter<ModelePatientLibre>() {
            @Override
            public String toString(ModelePatientLibre object) {
                return object == null ? "" : object.getNomComplet();
            }

            @Override
            public ModelePatientLibre fromString(String string) {
                return null;
            }
        });
        comboLibre.setMaxWidth(Double.MAX_VALUE);
        // Both patient combos share grid cell (1,1). Hiding the free-patient combo and marking it
        // unmanaged keeps it from taking layout space until the type switches.
        comboLibre.setVisible(false);
        comboLibre.setManaged(false);

        comboType.setOnAction(event -> {
            // Index 1 is the second entry added above, the free-patient label.
            boolean libre = comboType.getSelectionModel().getSelectedIndex() == 1;
            comboLibre.setVisible(libre);
            comboLibre.setManaged(libre);
            comboAutorise.setVisible(!libre);
            comboAutorise.setManaged(!libre);
        });

        TextField champMotif = new TextField();
        grille.add(new Label(I18n.t("queue.typePatient")), 0, 0);
        grille.add(comboType, 1, 0);
        grille.add(new Label(I18n.t("queue.patient")), 0, 1);
        grille.add(comboAutorise, 1, 1);
        grille.add(comboLibre, 1, 1);
        grille.add(new Label(I18n.t("queue.motif")), 0, 2);
        grille.add(champMotif, 1, 2);

        Optional<ButtonType> resultat = Ui.formulaire(I18n.t("queue.ajouterTitre"), grille).showAndWait();
        // Cancelling or closing the dialog sends nothing.
        if (!resultat.isPresent() || resultat.get() != ButtonType.OK) {
            return;
        }

        JSONObject requete = new JSONObject();
        Json.put(requete, "date", dateJour);
        // A blank or whitespace-only reason is sent as JSON null, otherwise its trimmed text is
        // sent.
        Json.put(requete, "motif", champMotif.getText().trim().isEmpty()
                ? JSONObject.NULL : champMotif.getText().trim());
        // The branch follows the type combo, not which patient combo holds a value. If the user
        // picks an authorized patient and then switches to free, only the free combo's value is
        // used.
        if (comboType.getSelectionModel().getSelectedIndex() == 1) {
            ModelePatientLibre lib = comboLibre.getValue();
            if (lib == null) {
                // With no selection the error is shown and the method returns. The dialog is not
                // reopened, so the typed reason is lost.
                Ui.erreur(I18n.t("queue.selectionnerPatient"));
                return;
            }
            // The id is sent twice, under the type-specific key and under patient_concerne_id.
            // patient_concerne_type tells the two cases apart: "libre" here, "patient" below.
            Json.put(requete, "patient_libre_id", lib.getId());
            Json.put(requete, "patient_concerne_id", lib.getId());
            Json.put(requete, "patient_concerne_type", "libre");
        } else {
            ModelePatient patient = comboAutorise.getValue();
            if (patient == null) {
                Ui.erreur(I18n.t("queue.selectionnerPatient"));
                return;
            }
            Json.put(requete, "patient_id", patient.getId());
            Json.put(requete, "patient_concerne_id", patient.getId());
            Json.put(requete, "patient_concerne_type", "patient");
        }

        // The request object is fully built on the FX thread before this thread reads it.
        new Thread(() -> {
            try {
                JSONObject reponse = NetworkApi.httpPost(requete, "/api/v1/etablissement/file-attente");
                if (reponse != null && reponse.optInt("http_status") >= 400) {
                    String message = reponse.optString("message", I18n.t("commun.erreurServeur"));
                    Platform.runLater(() -> Ui.erreur(message));
                }
            } catch (Exception e) {
                Platform.runLater(() -> Ui.erreur(I18n.t("commun.erreurReseau")));
            }
            charger();
        }).start();
    }

    private List<ModelePatient> chargerPatients() {
        List<ModelePatient> liste = new ArrayList<ModelePatient>();
        try {
            // Reads the "data" array of the response. A non-200 response shows its message, while
            // a null response gives an empty list with no message.
            JSONObject reponse = NetworkApi.httpGetToutesPages("/api/v1/etablissement/patients-publics");
            if (reponse != null && reponse.optInt("http_status") == 200) {
                JSONArray array = reponse.optJSONArray("data");
                if (array != null) {
                    for (int i = 0; i < array.length(); i++) {
                        liste.add(ModelePatient.fromJson(array.optJSONObject(i)));
                    }
                }
            } else if (reponse != null) {
                String message = reponse.optString("message", I18n.t("commun.erreurServeur"));
                Platform.runLater(() -> Ui.erreur(message));
            }
        } catch (Exception e) {
            Platform.runLater(() -> Ui.erreur(I18n.t("commun.erreurReseau")));
        }
        return liste;
    }

    private List<ModelePatientLibre> chargerLibres() {
        List<ModelePatientLibre> liste = new ArrayList<ModelePatientLibre>();
        try {
            // Same handling as chargerPatients, against the free-patient endpoint and without the
            // multi-page call.
            JSONObject reponse = NetworkApi.httpGet("/api/v1/etablissement/get-patients-libres");
            if (reponse != null && reponse.optInt("http_status") == 200) {
                JSONArray array = reponse.optJSONArray("data");
                if (array != null) {
                    for (int i = 0; i < array.length(); i++) {
                        liste.add(ModelePatientLibre.fromJson(array.optJSONObject(i)));
                    }
                }
            } else if (reponse != null) {
                String message = reponse.optString("message", I18n.t("commun.erreurServeur"));
                Platform.runLater(() -> Ui.erreur(message));
            }
        } catch (Exception e) {
            Platform.runLater(() -> Ui.erreur(I18n.t("commun.erreurReseau")));
        }
        return liste;
    }

    // ------------------------------------------------------------ helpers

    private static String libelleStatut(String statut) {
        // Translates a known code, so "absent" gives the text for queue.absent. An unknown code is
        // returned unchanged, and a null status returns null, because equals(null) is false for
        // every pair.
        for (String[] paire : STATUTS) {
            if (paire[0].equals(statut)) {
                return I18n.t(paire[1]);
            }
        }
        return statut;
    }
}
