/*
 * Shows the doctor's consultations in a paged, searchable table and prints the documents attached
 * to each one. charger fetches one page on a background thread, and the header actions rechercher,
 * pagePrecedente and pageSuivante change the shared page and search fields before calling it
 * again. Each row gets an edit button and a print button. The edit button loads the consultation
 * detail, types and patients before opening the form. The print button's menu goes through
 * avecDetail or avecDetailEtDocument. Those helpers do the network calls off the JavaFX thread and
 * hand results back through Platform.runLater, so printing and dialog steps run on the UI thread.
 */
package alriren.Consultations;

import de.jensd.fx.glyphs.fontawesome.FontAwesomeIcon;
import de.jensd.fx.glyphs.fontawesome.FontAwesomeIconView;

import alriren.FXMLInitialController;
import alriren.Helpers.I18n;
import alriren.Helpers.Impression;
import alriren.Helpers.Json;
import alriren.Helpers.NetworkApi;
import alriren.Helpers.Ui;
import alriren.Models.ModeleConsultation;
import alriren.Models.ModelePatient;
import alriren.Models.ModeleTypeConsultation;
import alriren.RendezVous.FXMLRendezVousController;
import alriren.Routage.ExternalRoute;

import java.io.UnsupportedEncodingException;
import java.net.URL;
import java.net.URLEncoder;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;
import java.util.ArrayList;
import java.util.List;
import java.util.ResourceBundle;
import java.util.function.BiConsumer;
import java.util.function.Consumer;
import java.util.function.Function;

import javafx.application.Platform;
import javafx.beans.property.SimpleObjectProperty;
import javafx.collections.FXCollections;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.geometry.Pos;
import javafx.geometry.Side;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.ContextMenu;
import javafx.scene.control.Dialog;
import javafx.scene.control.Label;
import javafx.scene.control.MenuItem;
import javafx.scene.control.SeparatorMenuItem;
import javafx.scene.control.TableCell;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.control.TextField;
import javafx.scene.control.cell.PropertyValueFactory;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.Region;
import javafx.scene.layout.VBox;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Liste des consultations : recherche, pagination, ouverture du formulaire de
 * saisie (FXMLConsultationFormController, affiché par
 * FXMLInitialController.afficherConsultationForm) et impression des documents
 * associés à une consultation.
 */
public class FXMLConsultationsController implements Initializable {

    /**
     * Controls injected from the FXML view; FXMLLoader sets them before initialize runs, so
     * initialize is the first place they may be used.
     */
    @FXML private TextField champRecherche;
    @FXML private Button    btnRechercher;
    @FXML private Button    btnNouvelle;
    @FXML private TableView<ModeleConsultation> tableConsultations;
    @FXML private Button     btnPrecedent;
    @FXML private Button     btnSuivant;
    @FXML private Label      lblPage;

    /**
     * Current page, 1-based; it is sent as the page query parameter and shown on the left side of
     * the page label.
     */
    private int pageCourante = 1;
    /**
     * Last page reported by meta.last_page on the most recent accepted load; pageSuivante stops at
     * this bound.
     */
    private int dernierePage = 1;
    /**
     * Trimmed search text from the last rechercher call; an empty string means no search parameter
     * is sent.
     */
    private String recherche = "";
    /**
     * Counter bumped by each charger call so that only the newest response is applied to the
     * table.
     */
    private int dernierChargement;

    @Override
    public void initialize(URL url, ResourceBundle resources) {
        champRecherche.setPromptText(I18n.t("commun.rechercher"));
        btnRechercher.setText(I18n.t("commun.rechercher"));
        btnNouvelle.setText("+ " + I18n.t("consultations.nouvelle"));
        // Columns are added before the first load so the rows arriving from charger have columns
        // to render into.
        construireColonnes();
        charger();
    }

    /**
     * Builds the seven columns in display order. The first four are text columns bound by property
     * name. Price, payment and actions follow, and these receive the whole row so their cells can
     * read several fields.
     */
    private void construireColonnes() {
        // colonne uses PropertyValueFactory, so each name here must match a property or getter of
        // ModeleConsultation, e.g. patientNomComplet resolving to getPatientNomComplet.
        tableConsultations.getColumns().add(colonne(I18n.t("consultations.date"), 120, "date"));
        tableConsultations.getColumns().add(colonne(I18n.t("consultations.heure"), 80, "heure"));
        tableConsultations.getColumns().add(colonne(I18n.t("consultations.patient"), 180, "patientNomComplet"));
        tableConsultations.getColumns().add(colonne(I18n.t("consultations.motif"), 200, "motif"));

        TableColumn<ModeleConsultation, ModeleConsultation> cPrix = new TableColumn<>(I18n.t("consultations.prix"));
        // The cell value is the row itself wrapped in a property, so the cell factory below
        // decides what to show from the whole consultation.
        cPrix.setCellValueFactory(cd -> new SimpleObjectProperty<>(cd.getValue()));
        cPrix.setPrefWidth(110);
        cPrix.setCellFactory(c -> new TableCell<>() {
            @Override
            protected void updateItem(ModeleConsultation item, boolean empty) {
                super.updateItem(item, empty);
                // Cells are reused, so an empty or null row must clear the text; otherwise the
                // amount goes through montant, e.g. 2500.0 shows as 2500 DZD.
                setText(empty || item == null ? null : montant(item.getPrix()) + " DZD");
            }
        });

        TableColumn<ModeleConsultation, ModeleConsultation> cPaiement = new TableColumn<>(I18n.t("consultations.paiement"));
        cPaiement.setCellValueFactory(cd -> new SimpleObjectProperty<>(cd.getValue()));
        cPaiement.setPrefWidth(110);
        cPaiement.setCellFactory(c -> new TableCell<>() {
            @Override
            protected void updateItem(ModeleConsultation item, boolean empty) {
                super.updateItem(item, empty);
                if (empty || item == null) { setGraphic(null); return; }
                // Both the badge text and its style class follow estPaye, giving either the paid
                // or the unpaid badge.
                setGraphic(item.estPaye()
                        ? Ui.badge(I18n.t("consultations.paye"), "paye")
                        : Ui.badge(I18n.t("consultations.impaye"), "impaye"));
            }
        });

        TableColumn<ModeleConsultation, ModeleConsultation> cActions = new TableColumn<>(I18n.t("commun.actions"));
        cActions.setCellValueFactory(cd -> new SimpleObjectProperty<>(cd.getValue()));
        cActions.setPrefWidth(96);
        cActions.setCellFactory(c -> new TableCell<>() {
            @Override
            protected void updateItem(ModeleConsultation item, boolean empty) {
                super.updateItem(item, empty);
                if (empty || item == null) { setGraphic(null); return; }
                // Buttons are rebuilt on each update because a reused cell may now show another
                // row, and the lambdas must capture the current item.
                Button modifier = Ui.boutonModifier(() -> modifier(item));
                setGraphic(Ui.groupeActions(
                        modifier,
                        boutonDocuments(item)
                ));
            }
        });

        tableConsultations.getColumns().add(cPrix);
        tableConsultations.getColumns().add(cPaiement);
        tableConsultations.getColumns().add(cActions);
        // The constrained policy resizes the columns to fill the table width, so the preferred
        // widths above are not kept exactly.
        tableConsultations.setColumnResizePolicy(TableView.CONSTRAINED_RESIZE_POLICY);
        tableConsultations.setPlaceholder(new Label(I18n.t("commun.aucuneDonnee")));
    }

    // ── Actions d'une ligne ──────────────────────────────────────────────────

    /**
     * Charge le détail de la consultation, récupère les types de consultation
     * et les patients autorisés, puis ouvre la vue de modification de la
     * consultation.
     */
    private void modifier(ModeleConsultation consultation) {
        // All network work runs on this worker thread; the detail request comes first, and a
        // failure there stops before types and patients are loaded.
        new Thread(() -> {
            JSONObject detail = null;
            try {
                JSONObject res = NetworkApi.httpGet(
                        ExternalRoute.consultationDetail(consultation.getId()));
                if (res != null && res.optInt("http_status") == 200) {
                    // The detail is the data object when the response wraps it, otherwise the
                    // whole response; avecDetail and avecDetailEtDocument apply the same rule.
                    detail = res.optJSONObject("data") != null ? res.optJSONObject("data") : res;
                }
            } catch (Exception ignored) {}
            // Local final : 'detail' est réassigné dans le bloc try ci-dessus,
            // donc il ne peut pas être capturé tel quel par la lambda Platform.runLater.
            final JSONObject detailFinal = detail;
            if (detailFinal == null) {
                Platform.runLater(() -> Ui.erreur(I18n.t("commun.erreurServeur")));
                return;
            }
            // Types and patients load one after the other on this thread; chargerPatientsAutorises
            // reports its own errors and returns an empty list, so the form still opens.
            List<ModeleTypeConsultation> types = FXMLRendezVousController.chargerTypes();
            List<ModelePatient> patients = chargerPatientsAutorises();
            // Back on the JavaFX thread. The context carries the id and the fetched detail, where
            // nouvelle passes a freshly constructed Contexte. The callback navigates back to the
            // consultations menu.
            Platform.runLater(() -> {
                FXMLConsultationFormController.Contexte ctx =
                        new FXMLConsultationFormController.Contexte();
                ctx.consultationId = consultation.getId();
                ctx.detail = detailFinal;
                FXMLInitialController.instance.afficherConsultationForm(ctx, patients, types,
                        () -> FXMLInitialController.instance.naviguerParCle("menu.consultations"));
            });
        }).start();
    }

    private void imprimerOrdonnance(ModeleConsultation consultation) {
        // The ordonnance is built from the consultation detail alone; no document lookup is made.
        avecDetail(consultation, detail -> Impression.apercu(Impression.ordonnance(detail)));
    }

    private void imprimerArretTravail(ModeleConsultation consultation) {
        // When the sick_leave content holds a sickLeaves array, only its active entries count:
        // none shows an info message, one prints directly, several open a chooser.
        avecDetailEtDocument(consultation, "sick_leave", (detail, document) -> {
            boolean tableauDynamique = document != null && document.has("sickLeaves");
            if (tableauDynamique) {
                List<JSONObject> actifs = documentsActifs(document.optJSONArray("sickLeaves"));
                if (actifs.isEmpty()) {
                    Ui.info(I18n.t("impression.aucunArret"));
                } else if (actifs.size() == 1) {
                    imprimerArret(detail, actifs.get(0));
                } else {
                    choisirDocument(I18n.t("impression.choisirArret"), actifs,
                            this::resumeArret, choisi -> imprimerArret(detail, choisi));
                }
                return;
            }
            // Otherwise the content itself is treated as a single sick leave; imprimerArret
            // returns false when it is null or incomplete, which yields the same no-sick-leave
            // message.
            if (!imprimerArret(detail, document)) {
                Ui.info(I18n.t("impression.aucunArret"));
            }
        });
    }

    private void imprimerDemandeAnalyses(ModeleConsultation consultation) {
        avecDetail(consultation, detail -> {
            // Analyses come from the consultation detail; an absent or empty array only shows an
            // info message and prints nothing.
            JSONArray analyses = detail.optJSONArray("analyses");
            if (analyses == null || analyses.length() == 0) {
                Ui.info(I18n.t("impression.aucuneAnalyse"));
                return;
            }
            Impression.apercu(Impression.demandeAnalyses(detail));
        });
    }

    private void imprimerDemandeImagerie(ModeleConsultation consultation) {
        avecDetailEtDocument(consultation, "imaging", (detail, document) -> {
            // Same routing as sick leaves but with the imagingRequests array. Without that array,
            // the content, possibly null, goes straight to imprimerImagerie. That method then uses
            // the detail's own imagerie list.
            boolean tableauDynamique = document != null && document.has("imagingRequests");
            if (tableauDynamique) {
                List<JSONObject> actifs = documentsActifs(document.optJSONArray("imagingRequests"));
                if (actifs.isEmpty()) {
                    Ui.info(I18n.t("impression.aucuneImagerie"));
                } else if (actifs.size() == 1) {
                    imprimerImagerie(detail, actifs.get(0));
                } else {
                    choisirDocument(I18n.t("impression.choisirImagerie"), actifs,
                            this::resumeImagerie, choisi -> imprimerImagerie(detail, choisi));
                }
                return;
            }
            imprimerImagerie(detail, document);
        });
    }

    /**
     * Prints one sick leave and reports whether it did. Each value is read only when document is
     * non-null, and an absent active flag defaults to true exactly when the reason is non-blank.
     */
    private boolean imprimerArret(JSONObject detail, JSONObject document) {
        String motif = document != null ? document.optString("sickLeaveReason", "").trim() : "";
        boolean active = document != null && document.optBoolean("active", !motif.isEmpty());
        LocalDate debut = document != null ? parserDateDocument(document.optString("startDate", "")) : null;
        LocalDate fin = document != null ? parserDateDocument(document.optString("endDate", "")) : null;
        // All four conditions must hold, e.g. a reason with a valid start date but an end date
        // matching none of the accepted formats returns false without printing.
        if (!active || motif.isEmpty() || debut == null || fin == null) return false;
        Impression.apercu(Impression.arretTravail(detail,
                motif,
                debut,
                fin,
                libelleRepriseTravail(document.optString("workResumption", "immediate")),
                document.optString("sickLeaveNotes", "")));
        return true;
    }

    private void imprimerImagerie(JSONObject detail, JSONObject document) {
        // A selected document supplies its imageries array; with no document the detail's imagerie
        // array is used instead.
        JSONArray imagerie = document != null
                ? document.optJSONArray("imageries")
                : detail.optJSONArray("imagerie");
        if (imagerie == null || imagerie.length() == 0) {
            Ui.info(I18n.t("impression.aucuneImagerie"));
            return;
        }
        try {
            // The detail is copied through its JSON text, so handing the chosen array to Json.put
            // under imagerie works on the copy. The detail captured by the calling lambda is left
            // as fetched.
            JSONObject detailImpression = new JSONObject(detail.toString());
            Json.put(detailImpression, "imagerie", imagerie);
            // Absent optional fields print as empty text, urgency defaults to routine, and any
            // exception while building the print shows the server error.
            Impression.apercu(Impression.demandeImagerie(
                    detailImpression,
                    document != null ? document.optString("imagingMotif", "") : "",
                    document != null ? document.optString("imagingAntecedents", "") : "",
                    document != null ? document.optString("imagingContraindications", "") : "",
                    document != null ? document.optString("imagingUrgence", "routine") : "routine"));
        } catch (Exception e) {
            Ui.erreur(I18n.t("commun.erreurServeur"));
        }
    }

    /**
     * Keeps the object entries whose active flag is true or absent; non-object entries are skipped
     * and a null array gives an empty list.
     */
    private List<JSONObject> documentsActifs(JSONArray documents) {
        List<JSONObject> resultat = new ArrayList<>();
        if (documents == null) return resultat;
        for (int i = 0; i < documents.length(); i++) {
            JSONObject document = documents.optJSONObject(i);
            if (document != null && document.optBoolean("active", true)) resultat.add(document);
        }
        return resultat;
    }

    /**
     * One-line label for the chooser: both dates as dd/MM/yyyy joined by a dash, then the reason.
     * The dot separator appears only when both parts are present. If either date fails to parse,
     * the label is just the reason.
     */
    private String resumeArret(JSONObject document) {
        LocalDate debut = parserDateDocument(document.optString("startDate", ""));
        LocalDate fin = parserDateDocument(document.optString("endDate", ""));
        String periode = debut != null && fin != null
                ? debut.format(DateTimeFormatter.ofPattern("dd/MM/yyyy"))
                + " - " + fin.format(DateTimeFormatter.ofPattern("dd/MM/yyyy"))
                : "";
        String motif = document.optString("sickLeaveReason", "").trim();
        return periode + (!periode.isEmpty() && !motif.isEmpty() ? "  ·  " : "") + motif;
    }

    /**
     * Label made of the first imaging type, a +N count of the others and the urgency, e.g. three
     * entries whose first type is Radio with urgency urgent give Radio  +2  ·  urgent.
     */
    private String resumeImagerie(JSONObject document) {
        JSONArray imagerie = document.optJSONArray("imageries");
        int count = imagerie != null ? imagerie.length() : 0;
        String premiereImagerie = count > 0 && imagerie.optJSONObject(0) != null
                ? imagerie.optJSONObject(0).optString("type", "").trim()
                : "";
        String urgence = document.optString("imagingUrgence", "routine");
        String suffixe = count > 1 ? "  +" + (count - 1) : "";
        return premiereImagerie + suffixe + (premiereImagerie.isEmpty() ? "" : "  ·  ") + urgence;
    }

    /**
     * Shows a modal list of documents, one numbered row each with its own print button; pressing
     * one closes the dialog and passes that document to imprimer.
     */
    private void choisirDocument(String titre, List<JSONObject> documents,
                                 Function<JSONObject, String> resumeur,
                                 Consumer<JSONObject> imprimer) {
        VBox contenu = new VBox(8);
        for (int i = 0; i < documents.size(); i++) {
            JSONObject document = documents.get(i);
            Label numero = new Label(String.valueOf(i + 1));
            numero.getStyleClass().add("selection-document-numero");
            Label libelle = new Label(resumeur.apply(document));
            libelle.getStyleClass().add("selection-document-resume");
            libelle.setWrapText(true);
            libelle.setMaxWidth(Double.MAX_VALUE);
            HBox.setHgrow(libelle, Priority.ALWAYS);
            Region separateur = new Region();
            HBox.setHgrow(separateur, Priority.ALWAYS);
            // The button is created without an action because its handler needs the dialog, which
            // is only built after all rows exist.
            Button print = Ui.boutonIcone(FontAwesomeIcon.PRINT, "btn-table",
                    I18n.t("impression.imprimer"), null);
            // Child order matters: the print button must stay at index 3 of the row, because the
            // wiring loop below reads it back by that index.
            HBox ligne = new HBox(10, numero, libelle, separateur, print);
            ligne.setAlignment(Pos.CENTER_LEFT);
            ligne.getStyleClass().add("selection-document-ligne");
            contenu.getChildren().add(ligne);
        }
        Dialog<?> dialog = Ui.formulaire(titre, contenu);
        // Only a close button is kept in the dialog pane; printing is started by the row buttons.
        dialog.getDialogPane().getButtonTypes().setAll(ButtonType.CLOSE);
        Button close = (Button) dialog.getDialogPane().lookupButton(ButtonType.CLOSE);
        if (close != null) close.setText(I18n.t("commun.fermer"));
        for (int i = 0; i < documents.size(); i++) {
            JSONObject doc = documents.get(i);
            // Rows were added in the same order as documents, so row i belongs to document i.
            Button print = (Button) ((HBox) contenu.getChildren().get(i)).getChildren().get(3);
            print.setOnAction(e -> {
                dialog.close();
                // Each handler captures its own doc, so the printed document is the one on the
                // pressed row.
                imprimer.accept(doc);
            });
        }
        dialog.getDialogPane().setMinWidth(560);
        // Blocks until the dialog closes, either through the close button or through a print
        // button.
        dialog.showAndWait();
    }

    private void imprimerRecu(ModeleConsultation consultation) {
        avecDetail(consultation, detail -> Impression.apercu(Impression.recu(detail)));
    }

    /**
     * Each row gets its own context menu, so every menu item closes over this row's consultation.
     */
    private Button boutonDocuments(ModeleConsultation consultation) {
        Button bouton = Ui.boutonIcone(FontAwesomeIcon.PRINT, "btn-table",
                I18n.t("impression.documents"), null);
        ContextMenu menu = new ContextMenu();
        menu.getItems().addAll(
                itemDocument(FontAwesomeIcon.FILE_TEXT, I18n.t("impression.ordonnance"),
                        () -> imprimerOrdonnance(consultation)),
                itemDocument(FontAwesomeIcon.BRIEFCASE, I18n.t("impression.arretTravail"),
                        () -> imprimerArretTravail(consultation)),
                itemDocument(FontAwesomeIcon.FLASK, I18n.t("impression.demandeAnalyses"),
                        () -> imprimerDemandeAnalyses(consultation)),
                itemDocument(FontAwesomeIcon.IMAGE, I18n.t("impression.demandeImagerie"),
                        () -> imprimerDemandeImagerie(consultation)),
                new SeparatorMenuItem(),
                itemDocument(FontAwesomeIcon.MONEY, I18n.t("impression.recu"),
                        () -> imprimerRecu(consultation))
        );
        // The menu opens below the button, offset 4 pixels down.
        bouton.setOnAction(e -> menu.show(bouton, Side.BOTTOM, 0, 4));
        return bouton;
    }

    private MenuItem itemDocument(FontAwesomeIcon icone, String libelle, Runnable action) {
        FontAwesomeIconView glyph = new FontAwesomeIconView(icone);
        // Inline style gives every menu glyph the same FontAwesome font, size and color.
        glyph.setStyle("-fx-font-family: FontAwesome; -fx-font-size: 14px; -fx-fill: #1a3c8b;");
        MenuItem item = new MenuItem(libelle, glyph);
        item.setOnAction(e -> action.run());
        return item;
    }

    /**
     * Fetches the detail, then the documents list of the same consultation, on a daemon thread. It
     * then calls action on the JavaFX thread with the detail and the content of the typeDocument
     * entry.
     */
    private void avecDetailEtDocument(ModeleConsultation consultation, String typeDocument,
                                      BiConsumer<JSONObject, JSONObject> action) {
        Thread thread = new Thread(() -> {
            JSONObject detail = null;
            JSONObject document = null;
            boolean documentDisponible = false;
            try {
                JSONObject res = NetworkApi.httpGet(
                        ExternalRoute.consultationDetail(consultation.getId()));
                if (res != null && res.optInt("http_status") == 200) {
                    detail = res.optJSONObject("data") != null ? res.optJSONObject("data") : res;
                }
                // An exception in the first request skips this one, leaving documentDisponible
                // false.
                JSONObject res2 = NetworkApi.httpGet(
                        ExternalRoute.consultationDocuments(consultation.getId()));
                if (res2 != null && res2.optInt("http_status") == 200) {
                    // Availability only means this request succeeded; the extracted content is
                    // still null when no entry of that type exists, and callers handle that null.
                    documentDisponible = true;
                    document = extraireContenuDocument(res2, typeDocument);
                }
            } catch (Exception ignored) {}
            JSONObject detailFinale = detail;
            boolean documentDisponibleFinal = documentDisponible;
            JSONObject documentFinal = document;
            Platform.runLater(() -> {
                // Both the detail and a successful documents request are required; otherwise only
                // the server error is shown and action is not called.
                if (detailFinale == null || !documentDisponibleFinal) {
                    Ui.erreur(I18n.t("commun.erreurServeur"));
                    return;
                }
                action.accept(detailFinale, documentFinal);
            });
        });
        // A daemon thread does not keep the JVM running, so a pending request does not block
        // application exit.
        thread.setDaemon(true);
        thread.start();
    }

    /**
     * Returns the content of the first entry of the given type that has non-blank content, as an
     * object or parsed from a JSON string. Entries with null or blank content are passed over. A
     * string that fails to parse ends the search with null.
     */
    private JSONObject extraireContenuDocument(JSONObject response, String typeDocument) {
        JSONArray liste = response.optJSONArray("data");
        if (liste == null) return null;
        for (int i = 0; i < liste.length(); i++) {
            JSONObject doc = liste.optJSONObject(i);
            if (doc == null || !typeDocument.equals(doc.optString("type", ""))) continue;
            Object contenu = doc.opt("contenu");
            if (contenu instanceof JSONObject) return (JSONObject) contenu;
            if (contenu instanceof String && !((String) contenu).trim().isEmpty()) {
                try { return new JSONObject((String) contenu); } catch (Exception ignored) { return null; }
            }
        }
        return null;
    }

    /**
     * Accepts yyyy-MM-dd, also when followed by a time part, and day/month/year forms; anything
     * else, or null, gives null.
     */
    private LocalDate parserDateDocument(String valeur) {
        if (valeur == null) return null;
        String normalise = valeur.trim();
        // A value such as yyyy-MM-ddTHH:mm:ss is cut to its first 10 characters so the ISO date
        // format can parse it.
        if (normalise.length() >= 10 && normalise.charAt(4) == '-' && normalise.charAt(7) == '-') {
            normalise = normalise.substring(0, 10);
        }
        // Formats are tried in order and the first that parses wins; d/M/yyyy covers a
        // single-digit day or month.
        for (DateTimeFormatter format : new DateTimeFormatter[]{
                DateTimeFormatter.ISO_LOCAL_DATE,
                DateTimeFormatter.ofPattern("dd/MM/yyyy"),
                DateTimeFormatter.ofPattern("d/M/yyyy")}) {
            try { return LocalDate.parse(normalise, format); }
            catch (DateTimeParseException ignored) {}
        }
        return null;
    }

    /**
     * Case-insensitive mapping; any code other than progressive or consultation, null included,
     * gives the immediate label.
     */
    private String libelleRepriseTravail(String code) {
        if ("progressive".equalsIgnoreCase(code)) return I18n.t("impression.repriseProgressive");
        if ("consultation".equalsIgnoreCase(code)) return I18n.t("impression.repriseConsultation");
        return I18n.t("impression.repriseImmediate");
    }

    /**
     * Fetches the consultation detail on a worker thread and runs action on the JavaFX thread; a
     * failed request, a non-200 status or an exception shows the server error instead.
     */
    private void avecDetail(ModeleConsultation consultation, Consumer<JSONObject> action) {
        new Thread(() -> {
            JSONObject detail = null;
            try {
                JSONObject res = NetworkApi.httpGet(
                        ExternalRoute.consultationDetail(consultation.getId()));
                if (res != null && res.optInt("http_status") == 200) {
                    detail = res.optJSONObject("data") != null ? res.optJSONObject("data") : res;
                }
            } catch (Exception ignored) {}
            JSONObject resultat = detail;
            Platform.runLater(() -> {
                if (resultat == null) {
                    Ui.erreur(I18n.t("commun.erreurServeur"));
                    return;
                }
                action.accept(resultat);
            });
        }).start();
    }

    private TableColumn<ModeleConsultation, String> colonne(String titre, double largeur,
                                                            String propriete) {
        TableColumn<ModeleConsultation, String> col = new TableColumn<>(titre);
        // PropertyValueFactory resolves propriete by reflection when cells render, so a name with
        // no matching property leaves the cells empty.
        col.setCellValueFactory(new PropertyValueFactory<>(propriete));
        col.setPrefWidth(largeur);
        return col;
    }

    // ── Chargement ───────────────────────────────────────────────────────────

    private void charger() {
        // The number is taken on the JavaFX thread before the request starts and is compared with
        // the counter once the response is back.
        int numero = ++dernierChargement;
        new Thread(() -> {
            try {
                // pageCourante is read when the thread runs, so a page change made just before
                // charger is included.
                String chemin = "/api/v1/medecin/consultations?page=" + pageCourante;
                // The search text is URL-encoded so spaces and symbols reach the server as one
                // query value.
                if (!recherche.isEmpty()) chemin += "&search=" + encoder(recherche);
                JSONObject res = NetworkApi.httpGet(chemin);
                if (res != null && res.optInt("http_status") == 200) {
                    final List<ModeleConsultation> liste = extraire(res);
                    JSONObject meta = res.optJSONObject("meta");
                    // Without meta or last_page the result is treated as a single page.
                    final int derniere = meta != null ? meta.optInt("last_page", 1) : 1;
                    Platform.runLater(() -> {
                        // Responses from older calls are dropped. After two quick clicks on next,
                        // the response for page 2 may arrive after page 3's. It is then ignored
                        // and the table keeps page 3.
                        if (numero != dernierChargement) return;
                        dernierePage = derniere;
                        tableConsultations.setItems(FXCollections.observableArrayList(liste));
                        lblPage.setText(pageCourante + " / " + dernierePage);
                        // Navigation buttons are disabled at the ends, e.g. page 1 of 1 disables
                        // both.
                        btnPrecedent.setDisable(pageCourante <= 1);
                        btnSuivant.setDisable(pageCourante >= dernierePage);
                    });
                } else if (res != null) {
                    String message = res.optString("message", I18n.t("commun.erreurServeur"));
                    Platform.runLater(() -> Ui.erreur(message));
                }
            } catch (Exception e) {
                Platform.runLater(() -> Ui.erreur(I18n.t("commun.erreurReseau")));
            }
        }).start();
    }

    /**
     * Turns each object in data into a ModeleConsultation, skipping non-object entries. An absent
     * data array gives an empty list. The method is static with package access, so classes in this
     * package can call it.
     */
    static List<ModeleConsultation> extraire(JSONObject res) {
        List<ModeleConsultation> liste = new ArrayList<>();
        JSONArray data = res.optJSONArray("data");
        if (data != null) {
            for (int i = 0; i < data.length(); i++) {
                JSONObject o = data.optJSONObject(i);
                if (o != null) liste.add(ModeleConsultation.fromJson(o));
            }
        }
        return liste;
    }

    // ── Actions de l'en-tête ─────────────────────────────────────────────────

    @FXML private void rechercher() {
        // Null field text is treated as empty, and the text is trimmed before becoming the filter.
        recherche = champRecherche.getText() == null ? "" : champRecherche.getText().trim();
        // Back to page 1, since the filtered list may have fewer pages than the current index.
        pageCourante = 1;
        charger();
    }

    @FXML private void pagePrecedente() {
        // Moves only within 1 to dernierePage, the bound set by the last accepted load.
        if (pageCourante > 1) { pageCourante--; charger(); }
    }

    @FXML private void pageSuivante() {
        if (pageCourante < dernierePage) { pageCourante++; charger(); }
    }

    /**
     * Charge les types de consultation et les patients autorisés, puis ouvre la
     * vue de création d'une consultation.
     */
    @FXML private void nouvelle() {
        // Disabled while loading so repeated clicks do not open the form several times; it is
        // re-enabled on the JavaFX thread just before the form is shown.
        btnNouvelle.setDisable(true);
        new Thread(() -> {
            List<ModeleTypeConsultation> types = FXMLRendezVousController.chargerTypes();
            List<ModelePatient> patients = chargerPatientsAutorises();
            Platform.runLater(() -> {
                btnNouvelle.setDisable(false);
                FXMLInitialController.instance.afficherConsultationForm(
                        new FXMLConsultationFormController.Contexte(),
                        patients, types,
                        () -> FXMLInitialController.instance.naviguerParCle("menu.consultations"));
            });
        }).start();
    }

    /**
     * Runs on a worker thread for modifier and nouvelle, and reports its errors itself through
     * Platform.runLater. A non-object entry makes getJSONObject throw. That is shown as a network
     * error, and the patients read so far are returned.
     */
    private List<ModelePatient> chargerPatientsAutorises() {
        List<ModelePatient> liste = new ArrayList<>();
        try {
            JSONObject res = NetworkApi.httpGetToutesPages("/api/v1/medecin/patients");
            if (res != null && res.optInt("http_status") == 200) {
                JSONArray data = res.optJSONArray("data");
                if (data != null) for (int i = 0; i < data.length(); i++) {
                    liste.add(ModelePatient.fromJson(data.getJSONObject(i)));
                }
            } else if (res != null) {
                String message = res.optString("message", I18n.t("commun.erreurServeur"));
                Platform.runLater(() -> Ui.erreur(message));
            }
        } catch (Exception e) {
            Platform.runLater(() -> Ui.erreur(I18n.t("commun.erreurReseau")));
        }
        return liste;
    }

    private static String encoder(String v) {
        // UTF-8 is a charset every Java platform must support, so the fallback of returning the
        // raw text is not expected to run.
        try { return URLEncoder.encode(v, "UTF-8"); }
        catch (UnsupportedEncodingException e) { return v; }
    }

    /**
     * Whole amounts drop the decimal part, e.g. 1500.0 gives 1500, while 1500.5 stays 1500.5.
     */
    private static String montant(double montant) {
        if (montant == Math.floor(montant)) return String.valueOf((long) montant);
        return String.valueOf(montant);
    }

    private static class ParametresArret {
        private final String motif;
        private final LocalDate dateDebut;
        private final LocalDate dateFin;

        private final int dureeJours;

        private final String repriseTravailCode;

        private final String repriseTravailLibelle;

        private final String remarques;
        private ParametresArret(String motif, LocalDate dateDebut, LocalDate dateFin, int dureeJours,
                                String repriseTravailCode, String repriseTravailLibelle, String remarques) {
            this.motif = motif;
            this.dateDebut = dateDebut;
            this.dateFin = dateFin;
            this.dureeJours = dureeJours;
            this.repriseTravailCode = repriseTravailCode;
            this.repriseTravailLibelle = repriseTravailLibelle;
            this.remarques = remarques;
        }
    }

    private static class ParametresImagerie {
        private final String motif;
        private final String antecedents;
        private final String contreIndications;
        private final String urgence;
        private ParametresImagerie(String motif, String antecedents, String contreIndications, String urgence) {
            this.motif = motif;
            this.antecedents = antecedents;
            this.contreIndications = contreIndications;
            this.urgence = urgence;
        }
    }
}
