/*
 * Runs the patient screen. It has two lists, free patients and authorized patients, plus a side
 * panel that slides in to show one patient's file, and a dialog that creates or edits a free
 * patient with medical history and attached documents. Each server call runs on its own background
 * thread, parses the JSON into model objects and hands the result to the JavaFX thread through
 * Platform.runLater. There, a late response is dropped by checking a load counter, the search term
 * or the id of the patient whose file is open. All document rows in the form share one list of
 * document types, which fills in once its request returns. initialize must build the columns and
 * the panel before the first load. The free list loads at once, and the authorized list loads on
 * its first tab selection.
 */
package alriren.Patients;

import alriren.Helpers.I18n;
import alriren.Helpers.Json;
import alriren.Helpers.NetworkApi;
import alriren.Helpers.Ui;
import alriren.Models.ModeleConsultation;
import alriren.Models.ModeleDocument;
import alriren.Models.ModelePatient;
import alriren.Models.ModelePatientLibre;
import alriren.Models.ModeleTypeDocument;
import alriren.Routage.ExternalRoute;

import java.awt.Desktop;
import java.io.File;
import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.file.Files;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.ResourceBundle;
import java.util.function.Consumer;

import javafx.animation.FadeTransition;
import javafx.animation.Interpolator;
import javafx.animation.ParallelTransition;
import javafx.animation.TranslateTransition;
import javafx.application.Platform;
import javafx.beans.binding.DoubleBinding;
import javafx.beans.property.SimpleObjectProperty;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.ComboBox;
import javafx.scene.control.DatePicker;
import javafx.scene.control.Dialog;
import javafx.scene.control.DialogPane;
import javafx.scene.control.Label;
import javafx.scene.control.ScrollPane;
import javafx.scene.control.Tab;
import javafx.scene.control.TabPane;
import javafx.scene.control.TableCell;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.control.TextArea;
import javafx.scene.control.TextField;
import javafx.scene.control.Tooltip;
import javafx.scene.control.cell.PropertyValueFactory;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.Region;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;
import javafx.stage.FileChooser;
import javafx.util.Duration;

import org.json.JSONArray;
import org.json.JSONObject;

public class FXMLPatientsController implements Initializable {

    @FXML private TabPane onglets;
    @FXML private Tab ongletAutorises;
    @FXML private Tab ongletLibres;

    // ── Autorisés ──
    @FXML private TextField            champRecherche;
    @FXML private Button               btnRechercher;
    @FXML private TableView<ModelePatient> tablePatients;
    @FXML private Button               btnPrecedent, btnSuivant;
    @FXML private Label                lblPage;

    // ── Libres ──
    @FXML private Button                       btnAjouterLibre;
    @FXML private TableView<ModelePatientLibre> tableLibres;
    @FXML private TextField                    champRechercheLibre;
    @FXML private Button                       btnRechercherLibre;
    @FXML private StackPane racinePatients;
	@FXML private StackPane calqueDossier;
	@FXML private Region voileDossier;
	@FXML private VBox panneauDossier;
	@FXML private TabPane ongletsDossier;
	@FXML private Tab ongletConsultationsDossier;
	@FXML private Tab ongletDocumentsDossier;
	@FXML private TableView<ModeleConsultation> tableDossierConsultations;
	@FXML private TableView<ModeleDocument>     tableDossierDocuments;
	@FXML private VBox etatChargementDossier;
	@FXML private Button btnFermerDossier;
	@FXML private Label lblTitreDossier;
	@FXML private Label lblSousTitreDossier;
	@FXML private Label lblChargementDossier;
	@FXML private Label lblErreurDossier;
	@FXML private Label lblInitialesPatient;
	@FXML private Label lblNomPatientDossier;
	@FXML private Label lblMetaPatientDossier;
	@FXML private Label lblCleTelephone;
	@FXML private Label lblCleEmail;
	@FXML private Label lblCleGenre;
	@FXML private Label lblCleNaissance;
	@FXML private Label lblCleWilaya;
	@FXML private Label lblCleAdresse;
	@FXML private Label lblTelephoneDossier;
	@FXML private Label lblEmailDossier;
	@FXML private Label lblGenreDossier;
	@FXML private Label lblNaissanceDossier;
	@FXML private Label lblWilayaDossier;
	@FXML private Label lblAdresseDossier;

    /**
     * Pages are 1-based. dernierePage comes from the server's meta.last_page and drives the
     * enabled state of the previous and next buttons.
     */
    private int pageCourante = 1, dernierePage = 1;
    /**
     * Incremented by each call to charger. Only the response carrying the latest number is allowed
     * to reach the table.
     */
    private int dernierChargement;
    /**
     * An empty string means no filter. The search handlers turn a null field text into "", so
     * these are never null.
     */
    private String recherche = "", rechercheLibre = "";
    /**
     * Each tab is fetched once on first selection. After that, reloads happen only through search,
     * paging, saving or deleting.
     */
    private boolean autorisesCharges = false, libresCharges = false;
	/**
	 * Id of the patient whose file is currently open, or null once the panel is closed. File
	 * responses for any other id are discarded.
	 */
	private String patientDossierActifId;

	/**
	 * One document row of the free-patient form. fichier stays null until a file is picked, then
	 * holds a data URI with base64 content.
	 */
	private static class LigneDocumentLibre {
		TextField designation;
		ComboBox<ModeleTypeDocument> type;
		String fichier;
		Label lblFichier;
	}

	/**
	 * One history row of the form. The type is required only when the description is filled.
	 */
	private static class LigneAntecedentLibre {
		TextField type;
		TextArea description;
	}

	/**
	 * Every document ComboBox is built on this same list. When chargerTypesDocuments replaces its
	 * contents, rows that are already open show the new types too.
	 */
	private final ObservableList<ModeleTypeDocument> typesDocuments = FXCollections.observableArrayList();

    @Override
    public void initialize(URL url, ResourceBundle rb) {
        ongletAutorises.setText(I18n.t("patients.autorises"));
        ongletLibres   .setText(I18n.t("patients.libres"));
        champRecherche.setPromptText(I18n.t("commun.rechercher"));
        btnRechercher.setText(I18n.t("commun.rechercher"));
        champRechercheLibre.setPromptText(I18n.t("commun.rechercher"));
        btnRechercherLibre.setText(I18n.t("commun.rechercher"));
        btnAjouterLibre.setText("+ " + I18n.t("commun.ajouter"));

        // Reorders the tabs so the free list comes first. The selection on the next line happens
        // before the listener is attached, so it starts no load by itself.
        onglets.getTabs().setAll(ongletLibres, ongletAutorises);
        onglets.getSelectionModel().select(ongletLibres);

        construireColonnesPatients();
        construireColonnesLibres();
		initialiserPanneauDossier();
		chargerTypesDocuments();

        // Charger les libres au démarrage (onglet 1 ouvert par défaut)
        libresCharges = true;
        // The flag is set just before this call so the tab listener does not fetch the same list a
        // second time.
        chargerLibres();

        // Détecter switch d'onglet et charger au premier accès
        onglets.getSelectionModel().selectedItemProperty().addListener((obs, old, sel) -> {
            // Loads each tab at most once, the first time the user selects it. Switching back
            // later only shows the data already in the table.
            if (sel == ongletLibres && !libresCharges)   { libresCharges   = true; chargerLibres(); }
            else if (sel == ongletAutorises && !autorisesCharges) { autorisesCharges = true; charger(); }
        });
    }

    // ══════════════════════════════════════════════════════════════════════════
    // Colonnes tableau autorisés
    // ══════════════════════════════════════════════════════════════════════════

	private void initialiserPanneauDossier() {
		// Min, pref and max width are all bound to the same value, so the panel always takes
		// exactly half the root's width. A 1200-pixel root gives a 600-pixel panel.
		DoubleBinding largeurPanneau = racinePatients.widthProperty().multiply(0.50);
		panneauDossier.minWidthProperty().bind(largeurPanneau);
		panneauDossier.prefWidthProperty().bind(largeurPanneau);
		panneauDossier.maxWidthProperty().bind(largeurPanneau);

		lblTitreDossier.setText(I18n.t("patients.dossierPatient"));
		lblSousTitreDossier.setText(I18n.t("patients.informationsMedicales"));
		lblChargementDossier.setText(I18n.t("patients.chargementDossier"));
		lblErreurDossier.setText(I18n.t("patients.chargementErreur"));
		lblCleTelephone.setText(I18n.t("patients.telephone"));
		lblCleEmail.setText(I18n.t("patients.email"));
		lblCleGenre.setText(I18n.t("patients.genre"));
		lblCleNaissance.setText(I18n.t("patients.naissance"));
		lblCleWilaya.setText(I18n.t("patients.wilaya"));
		lblCleAdresse.setText(I18n.t("patients.adresse"));
		btnFermerDossier.setTooltip(new Tooltip(I18n.t("patients.fermerDossier")));

		construireColonnesConsultationsDossier();
		construireColonnesDocumentsDossier();
		// The tabs start with counts of zero until a file has loaded.
		actualiserTitresDossier(0, 0);

		// Uses a filter, not a handler, so Escape is seen on the way down, before a focused child
		// control can consume it. It acts only while the overlay is visible.
		racinePatients.addEventFilter(KeyEvent.KEY_PRESSED, event -> {
			if (event.getCode() == KeyCode.ESCAPE && calqueDossier.isVisible()) {
				fermerDossier();
				event.consume();
			}
		});
	}

    /**
     * PropertyValueFactory looks up each name on ModelePatient through its getter or property
     * method, so "nomComplet" needs a matching accessor.
     */
    private void construireColonnesPatients() {
        tablePatients.getColumns().add(colonnePatient(I18n.t("patients.nom"),       200, "nomComplet"));
        tablePatients.getColumns().add(colonnePatient(I18n.t("patients.telephone"), 130, "telephone"));
        tablePatients.getColumns().add(colonnePatient(I18n.t("patients.genre"),     100, "genre"));
        tablePatients.getColumns().add(colonnePatient(I18n.t("patients.naissance"), 120, "dateNaissance"));
        tablePatients.getColumns().add(colonnePatient(I18n.t("patients.wilaya"),    130, "wilaya"));

        // The cell value is the row object itself, so each cell's button knows which patient to
        // open.
        TableColumn<ModelePatient,ModelePatient> colAct = new TableColumn<>(I18n.t("commun.actions"));
        colAct.setCellValueFactory(c -> new SimpleObjectProperty<>(c.getValue()));
        colAct.setPrefWidth(80);
        colAct.setCellFactory(col -> new TableCell<>() {
            @Override protected void updateItem(ModelePatient p, boolean empty) {
                super.updateItem(p, empty);
                // Cells are reused while scrolling. Clearing the graphic on empty rows keeps a
                // stale button from staying on a blank line.
                if (empty || p == null) { setGraphic(null); return; }
				setGraphic(Ui.boutonDossier(() -> ouvrirDossier(p)));
            }
        });
        tablePatients.getColumns().add(colAct);
        // Under the constrained policy, the preferred widths act as shares of the table's width
        // and no horizontal scroll bar appears.
        tablePatients.setColumnResizePolicy(TableView.CONSTRAINED_RESIZE_POLICY);
        tablePatients.setPlaceholder(new Label(I18n.t("commun.aucuneDonnee")));
    }

    private TableColumn<ModelePatient,String> colonnePatient(String titre, double w, String prop) {
        TableColumn<ModelePatient,String> col = new TableColumn<>(titre);
        col.setCellValueFactory(new PropertyValueFactory<>(prop));
        col.setPrefWidth(w);
        return col;
    }

    /**
     * The number is taken on the JavaFX thread before the thread starts. If "next" is clicked
     * twice, calls 1 and 2 run together, and when call 1 answers last its number no longer matches
     * and its result is ignored.
     */
    private void charger() {
        int numero = ++dernierChargement;
        new Thread(() -> {
            try {
                // The URL is built on the background thread from the page and search values as
                // they are when it runs.
                String url = "/api/v1/medecin/patients?page=" + pageCourante;
                if (!recherche.isEmpty()) url += "&search=" + encoder(recherche);
                JSONObject resp = NetworkApi.httpGet(url);
                // A null response ends the load without any message or table change.
                if (resp == null) return;
                if (resp.optInt("http_status") != 200) {
                    String message = resp.optString("message", I18n.t("commun.erreurServeur"));
                    Platform.runLater(() -> Ui.erreur(message));
                    return;
                }

                List<ModelePatient> liste = new ArrayList<>();
                JSONArray data = resp.optJSONArray("data");
                if (data != null)
                    for (int i = 0; i < data.length(); i++)
                        liste.add(ModelePatient.fromJson(data.getJSONObject(i)));

                JSONObject meta = resp.optJSONObject("meta");
                // Without meta, a single page is assumed, which disables both paging buttons.
                int lastPage = meta != null ? meta.optInt("last_page", 1) : 1;

                Platform.runLater(() -> {
                    if (numero != dernierChargement) return;
                    dernierePage = lastPage;
                    tablePatients.setItems(FXCollections.observableArrayList(liste));
                    // For example, on page 2 of 5 the label reads "2 / 5" and both buttons are
                    // enabled. On page 5 the next button is disabled.
                    lblPage.setText(pageCourante + " / " + dernierePage);
                    btnPrecedent.setDisable(pageCourante <= 1);
                    btnSuivant.setDisable(pageCourante >= dernierePage);
                });
            } catch (Exception e) {
                // Any exception, including a failure while parsing a row, is reported as a network
                // error.
                Platform.runLater(() -> Ui.erreur(I18n.t("commun.erreurReseau")));
            }
        }).start();
    }

    /**
     * The result set changes with the search term, so paging restarts at page 1.
     */
    @FXML private void rechercher() {
        recherche = champRecherche.getText() == null ? "" : champRecherche.getText().trim();
        pageCourante = 1;
        charger();
    }
    /**
     * Does nothing on the first page, so the counter never drops below 1.
     */
    @FXML private void pagePrecedente() { if (pageCourante > 1)           { pageCourante--; charger(); } }
    /**
     * Does nothing on the last known page, which comes from the latest response applied.
     */
    @FXML private void pageSuivante()   { if (pageCourante < dernierePage) { pageCourante++; charger(); } }

	/**
	 * Shows the row's data at once, then lets the fetched file replace the identity once it
	 * arrives.
	 */
	private void ouvrirDossier(ModelePatient patient) {
		String patientId = patient.getId();
		preparerPanneauDossier(patientId);
		remplirIdentiteDossier(patient);

		chargerDossier(
				patientId,
				ExternalRoute.patientDossier(patientId),
				ExternalRoute.consultationsPatient(patientId),
				data -> remplirIdentiteDossier(ModelePatient.fromJson(data)));
	}

	/**
	 * Same flow as for an authorized patient, using the free-patient routes.
	 */
	private void ouvrirDossierLibre(ModelePatientLibre patient) {
		String patientId = patient.getId();
		preparerPanneauDossier(patientId);
		remplirIdentiteDossier(patient);

		chargerDossier(
				patientId,
				ExternalRoute.patientLibreDossier(patientId),
				ExternalRoute.consultationsPatientLibre(patientId),
				data -> {
					ModelePatientLibre detail = ModelePatientLibre.fromJson(data);
					remplirIdentiteDossier(detail);
					// When the detail has no wilaya, the value from the list row is kept instead
					// of showing "--".
					if (detail.getWilaya().isEmpty()) {
						lblWilayaDossier.setText(valeurAffichee(patient.getWilaya()));
					}
				});
	}

	/**
	 * The active id is set first, so any file still loading for another patient is discarded when
	 * it arrives. The old tables are emptied so the previous patient's data never shows under the
	 * new name.
	 */
	private void preparerPanneauDossier(String patientId) {
		patientDossierActifId = patientId;
		tableDossierConsultations.setItems(FXCollections.observableArrayList());
		tableDossierDocuments.setItems(FXCollections.observableArrayList());
		actualiserTitresDossier(0, 0);
		afficherErreurDossier(false);
		afficherChargementDossier(true);
		afficherPanneauDossier();
	}

	/**
	 * Runs the file request and then the consultations request, in sequence on one thread. A
	 * failure in one does not stop the other, so partial results are shown together with the error
	 * label.
	 */
	private void chargerDossier(String patientId,
								String urlDossier,
								String urlConsultations,
								Consumer<JSONObject> appliquerIdentite) {
		new Thread(() -> {
			JSONObject dossier = null;
			List<ModeleConsultation> consultations = new ArrayList<>();
			List<ModeleDocument> documents = new ArrayList<>();
			boolean erreur = false;

			try {
				JSONObject resp = NetworkApi.httpGet(urlDossier);
				if (resp != null && resp.optInt("http_status") == 200) {
					dossier = resp.optJSONObject("data");
					// When the response has no "data" object, the whole response is treated as the
					// file.
					if (dossier == null) dossier = resp;
					// Documents come from the file response itself. No separate request is made
					// for them.
					JSONArray docs = dossier.optJSONArray("documents");
					if (docs != null) {
						for (int i = 0; i < docs.length(); i++) {
							JSONObject doc = docs.optJSONObject(i);
							if (doc != null) documents.add(ModeleDocument.fromJson(doc));
						}
					}
				} else {
					erreur = true;
				}
			} catch (Exception e) {
				erreur = true;
			}

			try {
				JSONObject resp = NetworkApi.httpGet(urlConsultations);
				if (resp != null && resp.optInt("http_status") == 200) {
					JSONArray data = resp.optJSONArray("data");
					if (data != null) {
						for (int i = 0; i < data.length(); i++) {
							JSONObject consultation = data.optJSONObject(i);
							if (consultation != null) {
								consultations.add(ModeleConsultation.fromJson(consultation));
							}
						}
					}
				} else {
					erreur = true;
				}
			} catch (Exception e) {
				erreur = true;
			}

			// These copies are effectively final so the lambda below can capture them.
			final JSONObject dossierFinal = dossier;
			final boolean erreurFinale = erreur;
			Platform.runLater(() -> {
				// Drops the result if the panel was closed (id null) or another patient was opened
				// while the requests ran.
				if (!patientId.equals(patientDossierActifId)) return;

				// The identity is replaced only when the file request succeeded. Otherwise the row
				// data shown at opening stays.
				if (dossierFinal != null) {
					appliquerIdentite.accept(dossierFinal);
				}
				tableDossierConsultations.setItems(FXCollections.observableArrayList(consultations));
				tableDossierDocuments.setItems(FXCollections.observableArrayList(documents));
				// For example, three consultations and no documents give the titles "… (3)" and "…
				// (0)".
				actualiserTitresDossier(consultations.size(), documents.size());
				afficherErreurDossier(erreurFinale);
				afficherChargementDossier(false);
			});
		}, "chargement-dossier-patient").start();
	}

	private void construireColonnesConsultationsDossier() {
		tableDossierConsultations.getColumns().add(colonneConsult(I18n.t("consultations.date"), 110, "date"));
		tableDossierConsultations.getColumns().add(colonneConsult(I18n.t("consultations.motif"), 220, "motif"));

		TableColumn<ModeleConsultation, ModeleConsultation> colPrix =
				new TableColumn<>(I18n.t("consultations.prix"));
		colPrix.setCellValueFactory(data -> new SimpleObjectProperty<>(data.getValue()));
		colPrix.setPrefWidth(120);
		// The cell gets the whole consultation, because it needs both the price and the paid state
		// to pick the badge style.
		colPrix.setCellFactory(col -> new TableCell<>() {
			@Override
			protected void updateItem(ModeleConsultation consultation, boolean empty) {
				super.updateItem(consultation, empty);
				if (empty || consultation == null) {
					setGraphic(null);
					setText(null);
				} else if (consultation.estPaye()) {
					// The amount goes through montant, so 1500.0 shows as "1500 DZD" and 1500.5 as
					// "1500.5 DZD".
					setGraphic(Ui.badge(montant(consultation.getPrix()) + " DZD", "paye"));
				} else {
					setGraphic(Ui.badge(montant(consultation.getPrix()) + " DZD", "impaye"));
				}
			}
		});
		tableDossierConsultations.getColumns().add(colPrix);
		tableDossierConsultations.setColumnResizePolicy(TableView.CONSTRAINED_RESIZE_POLICY);
		tableDossierConsultations.setPlaceholder(new Label(I18n.t("patients.aucuneConsultation")));
	}

	private void construireColonnesDocumentsDossier() {
		TableColumn<ModeleDocument,String> colDesignation =
				new TableColumn<>(I18n.t("patients.designationDocument"));
		colDesignation.setCellValueFactory(new PropertyValueFactory<>("designation"));
		colDesignation.setPrefWidth(190);

		TableColumn<ModeleDocument,String> colType =
				new TableColumn<>(I18n.t("patients.typeDocument"));
		colType.setCellValueFactory(new PropertyValueFactory<>("type"));
		colType.setPrefWidth(130);

		TableColumn<ModeleDocument,String> colDate =
				new TableColumn<>(I18n.t("patients.dateDocument"));
		colDate.setCellValueFactory(new PropertyValueFactory<>("dateCreation"));
		colDate.setPrefWidth(120);

		TableColumn<ModeleDocument,ModeleDocument> colActions =
				new TableColumn<>(I18n.t("commun.actions"));
		colActions.setCellValueFactory(data -> new SimpleObjectProperty<>(data.getValue()));
		colActions.setPrefWidth(62);
		colActions.setCellFactory(col -> new TableCell<>() {
			@Override
			protected void updateItem(ModeleDocument document, boolean empty) {
				super.updateItem(document, empty);
				if (empty || document == null) {
					setGraphic(null);
					return;
				}
				Button btnVoir = Ui.boutonVoir(
						I18n.t("patients.ouvrirDocument"),
						() -> ouvrirDocumentPatient(document));
				// Rows without a file path still show the button, but disabled.
				btnVoir.setDisable(document.getFichier() == null || document.getFichier().trim().isEmpty());
				setGraphic(btnVoir);
			}
		});

		tableDossierDocuments.getColumns().add(colDesignation);
		tableDossierDocuments.getColumns().add(colType);
		tableDossierDocuments.getColumns().add(colDate);
		tableDossierDocuments.getColumns().add(colActions);
		tableDossierDocuments.setColumnResizePolicy(TableView.CONSTRAINED_RESIZE_POLICY);
		tableDossierDocuments.setPlaceholder(new Label(I18n.t("patients.aucunDocument")));
	}

	private TableColumn<ModeleConsultation,String> colonneConsult(String titre, double w, String prop) {
		TableColumn<ModeleConsultation,String> col = new TableColumn<>(titre);
		col.setCellValueFactory(new PropertyValueFactory<>(prop));
		col.setPrefWidth(w);
		return col;
	}

	/**
	 * Both model types expose the same getters. Each overload only unpacks its fields into the
	 * shared string version.
	 */
	private void remplirIdentiteDossier(ModelePatient patient) {
		remplirIdentiteDossier(
				patient.getNom(),
				patient.getPrenom(),
				patient.getTelephone(),
				patient.getEmail(),
				patient.getGenre(),
				patient.getDateNaissance(),
				patient.getWilaya(),
				patient.getAdresse());
	}

	private void remplirIdentiteDossier(ModelePatientLibre patient) {
		remplirIdentiteDossier(
				patient.getNom(),
				patient.getPrenom(),
				patient.getTelephone(),
				patient.getEmail(),
				patient.getGenre(),
				patient.getDateNaissance(),
				patient.getWilaya(),
				patient.getAdresse());
	}

	private void remplirIdentiteDossier(String nom,
										String prenom,
										String telephone,
										String email,
										String genre,
										String naissance,
										String wilaya,
										String adresse) {
		lblInitialesPatient.setText(initiales(nom, prenom));
		// Null parts become empty before joining and trimming. A null first name with a last name
		// shows only the last name, and two nulls show "--".
		lblNomPatientDossier.setText(valeurAffichee((valeurBrute(nom) + " " + valeurBrute(prenom)).trim()));

		// Starts with the gender, or "--" when it is missing. The birth date is appended after a
		// separator only when it is not blank.
		String meta = valeurAffichee(genre);
		if (naissance != null && !naissance.trim().isEmpty()) {
			meta += "  |  " + naissance;
		}
		lblMetaPatientDossier.setText(meta);
		lblTelephoneDossier.setText(valeurAffichee(telephone));
		lblEmailDossier.setText(valeurAffichee(email));
		lblGenreDossier.setText(valeurAffichee(genre));
		lblNaissanceDossier.setText(valeurAffichee(naissance));
		lblWilayaDossier.setText(valeurAffichee(wilaya));
		lblAdresseDossier.setText(valeurAffichee(adresse));
	}

	private void actualiserTitresDossier(int nbConsultations, int nbDocuments) {
		ongletConsultationsDossier.setText(I18n.t("patients.historique") + " (" + nbConsultations + ")");
		ongletDocumentsDossier.setText(I18n.t("patients.documents") + " (" + nbDocuments + ")");
	}

	/**
	 * managed is toggled together with visible so the hidden loader takes no layout space. The
	 * tabs are disabled and dimmed while loading so stale rows cannot be clicked.
	 */
	private void afficherChargementDossier(boolean affiche) {
		etatChargementDossier.setManaged(affiche);
		etatChargementDossier.setVisible(affiche);
		ongletsDossier.setDisable(affiche);
		ongletsDossier.setOpacity(affiche ? 0.45 : 1);
	}

	private void afficherErreurDossier(boolean affiche) {
		lblErreurDossier.setManaged(affiche);
		lblErreurDossier.setVisible(affiche);
	}

	/**
	 * An already visible panel is not animated again. The caller has already reset its content.
	 * applyCss and layout run first so the panel has a real width before it is moved off the left
	 * edge, and max(1, …) covers a width still at zero. The panel then slides to 0 in 230 ms while
	 * the veil fades in over 180 ms.
	 */
	private void afficherPanneauDossier() {
		if (calqueDossier.isVisible()) return;

		calqueDossier.setManaged(true);
		calqueDossier.setVisible(true);
		racinePatients.applyCss();
		racinePatients.layout();

		double largeurPanneau = Math.max(1, panneauDossier.getWidth());
		panneauDossier.setTranslateX(-largeurPanneau);
		voileDossier.setOpacity(0);

		TranslateTransition deplacement = new TranslateTransition(Duration.millis(230), panneauDossier);
		deplacement.setToX(0);
		deplacement.setInterpolator(Interpolator.EASE_OUT);

		FadeTransition voile = new FadeTransition(Duration.millis(180), voileDossier);
		voile.setToValue(1);

		new ParallelTransition(deplacement, voile).play();
		btnFermerDossier.requestFocus();
	}

	@FXML
	private void fermerDossier() {
		// Cleared even when the panel is hidden, so any pending file load is dropped.
		patientDossierActifId = null;
		if (!calqueDossier.isVisible()) return;

		TranslateTransition deplacement = new TranslateTransition(Duration.millis(190), panneauDossier);
		deplacement.setToX(-Math.max(1, panneauDossier.getWidth()));
		deplacement.setInterpolator(Interpolator.EASE_IN);

		FadeTransition voile = new FadeTransition(Duration.millis(160), voileDossier);
		voile.setToValue(0);

		ParallelTransition fermeture = new ParallelTransition(deplacement, voile);
		// The overlay is hidden only after the animation ends. The translation is reset to 0 so
		// the next opening measures and starts from a clean position.
		fermeture.setOnFinished(event -> {
			calqueDossier.setVisible(false);
			calqueDossier.setManaged(false);
			panneauDossier.setTranslateX(0);
		});
		fermeture.play();
	}

	/**
	 * The stored path is parsed as a URI and passed to the desktop's default handler. If the
	 * desktop API is unsupported, nothing happens. A malformed URI or a failing handler shows the
	 * generic server error.
	 */
	private void ouvrirDocumentPatient(ModeleDocument document) {
		String fichier = document.getFichier();
		if (fichier == null || fichier.trim().isEmpty()) return;

		try {
			if (Desktop.isDesktopSupported()) {
				Desktop.getDesktop().browse(new URI(fichier));
			}
		} catch (Exception e) {
			Ui.erreur(I18n.t("commun.erreurServeur"));
		}
	}

	/**
	 * Takes the first letter of each trimmed part, in upper case. "benali" and "amina" give "BA",
	 * a last name alone gives "B", and two blanks give "--".
	 */
	private static String initiales(String nom, String prenom) {
		String nomL = valeurBrute(nom).trim();
		String prenomL = valeurBrute(prenom).trim();
		String lettres = (nomL.isEmpty() ? "" : nomL.substring(0, 1)) +
						(prenomL.isEmpty() ? "" : prenomL.substring(0, 1));
		return lettres.isEmpty() ? "--" : lettres.toUpperCase();
	}

	private static String valeurBrute(String valeur) {
		return valeur == null ? "" : valeur;
	}

	/**
	 * Blank or whitespace-only values are shown as "--". Other values are shown untrimmed.
	 */
	private static String valeurAffichee(String valeur) {
		return valeur == null || valeur.trim().isEmpty() ? "--" : valeur;
	}

    // ══════════════════════════════════════════════════════════════════════════
    // Colonnes tableau libres
    // ══════════════════════════════════════════════════════════════════════════

    private void construireColonnesLibres() {
        // Unlike the authorized list, there is no wilaya column and no paging.
        tableLibres.getColumns().add(colonneLibre(I18n.t("patients.nom"),       200, "nomComplet"));
        tableLibres.getColumns().add(colonneLibre(I18n.t("patients.telephone"), 140, "telephone"));
        tableLibres.getColumns().add(colonneLibre(I18n.t("patients.genre"),     100, "genre"));
        tableLibres.getColumns().add(colonneLibre(I18n.t("patients.naissance"), 130, "dateNaissance"));

        // Wider than the other actions column because it holds three buttons: open file, edit and
        // delete.
        TableColumn<ModelePatientLibre,ModelePatientLibre> colAct = new TableColumn<>(I18n.t("commun.actions"));
        colAct.setCellValueFactory(c -> new SimpleObjectProperty<>(c.getValue()));
        colAct.setPrefWidth(150);
        colAct.setCellFactory(col -> new TableCell<>() {
            @Override protected void updateItem(ModelePatientLibre p, boolean empty) {
                super.updateItem(p, empty);
                if (empty || p == null) { setGraphic(null); return; }
				setGraphic(Ui.groupeActions(
						Ui.boutonDossier(() -> ouvrirDossierLibre(p)),
						Ui.boutonModifier(() -> ouvrirFormulaireLibre(p)),
						Ui.boutonSupprimer(() -> supprimerLibre(p))));
            }
        });
        tableLibres.getColumns().add(colAct);
        tableLibres.setColumnResizePolicy(TableView.CONSTRAINED_RESIZE_POLICY);
        tableLibres.setPlaceholder(new Label(I18n.t("commun.aucuneDonnee")));
    }

    private TableColumn<ModelePatientLibre,String> colonneLibre(String titre, double w, String prop) {
        TableColumn<ModelePatientLibre,String> col = new TableColumn<>(titre);
        col.setCellValueFactory(new PropertyValueFactory<>(prop));
        col.setPrefWidth(w);
        return col;
    }

    // ══════════════════════════════════════════════════════════════════════════
    // Logique patients libres
    // ══════════════════════════════════════════════════════════════════════════

    @FXML private void rechercherLibre() {
        // The page is not reset here because the free list is not paged.
        rechercheLibre = champRechercheLibre.getText() == null ? "" : champRechercheLibre.getText().trim();
        chargerLibres();
    }

    /**
     * Fetches the whole free list in one request, filtered only by the search term.
     */
    private void chargerLibres() {
        // Capture du terme de recherche au moment de l'appel.
        final String sujet = rechercheLibre;
        new Thread(() -> {
            try {
                String url = "/api/v1/medecin/get-patients-libres";
                if (!sujet.isEmpty()) url += "?search=" + encoder(sujet);
                JSONObject resp = NetworkApi.httpGet(url);
                if (resp == null) return;
                if (resp.optInt("http_status") != 200) {
                    String message = resp.optString("message", I18n.t("commun.erreurServeur"));
                    Platform.runLater(() -> Ui.erreur(message));
                    return;
                }

                List<ModelePatientLibre> liste = new ArrayList<>();
                JSONArray data = resp.optJSONArray("data");
                // The second lookup through opt accepts "data" only when it is an array. Anything
                // else leaves the list empty, which clears the table.
                if (data == null) {
                    Object d = resp.opt("data");
                    if (d instanceof JSONArray) data = (JSONArray) d;
                }
                if (data != null)
                    for (int i = 0; i < data.length(); i++)
                        liste.add(ModelePatientLibre.fromJson(data.getJSONObject(i)));

                Platform.runLater(() -> {
                    // Ignorer la réponse si une autre recherche a été lancée entre-temps :
                    // seul le résultat de la dernière recherche reste affiché.
                    if (sujet.equals(rechercheLibre)) {
                        tableLibres.setItems(FXCollections.observableArrayList(liste));
                    }
                });
            } catch (Exception e) {
                Platform.runLater(() -> Ui.erreur(I18n.t("commun.erreurReseau")));
            }
        }, "chargement-patients-libres").start();
    }

    @FXML private void ajouterLibre() {
        ouvrirFormulaireLibre(null);
    }

	/**
	 * A null argument means creation, and a patient means editing. The dialog collects identity,
	 * history and documents. The OK filter validates them, and the collected JSON is then sent by
	 * enregistrerPatientLibre.
	 */
	private void ouvrirFormulaireLibre(ModelePatientLibre edit) {
		TextField champNom = new TextField(edit == null ? "" : edit.getNom());
		TextField champPrenom = new TextField(edit == null ? "" : edit.getPrenom());
		TextField champTelephone = new TextField(edit == null ? "" : edit.getTelephone());
		TextField champEmail = new TextField(edit == null ? "" : edit.getEmail());
		// These literal strings are the values stored in the model and sent as "genre".
		ComboBox<String> genre = new ComboBox<>(FXCollections.observableArrayList("homme", "femme"));
		if (edit != null && !edit.getGenre().isEmpty()) genre.setValue(edit.getGenre());

		DatePicker naissance = new DatePicker();
		if (edit != null && !edit.getDateNaissance().isEmpty()) {
			// Only ISO text such as yyyy-MM-dd parses. Anything else leaves the picker empty
			// without any message.
			try { naissance.setValue(LocalDate.parse(edit.getDateNaissance())); } catch (Exception ignored) {}
		}
		TextArea adresse = new TextArea(edit == null ? "" : edit.getAdresse());
		adresse.setPrefRowCount(3);

		GridPane infos = new GridPane();
		infos.setHgap(14);
		infos.setVgap(14);
		infos.setPadding(new Insets(18));
		ajouterBlocFormulaire(infos, 0, 0, I18n.t("patients.nom2"), champNom);
		ajouterBlocFormulaire(infos, 1, 0, I18n.t("patients.prenom"), champPrenom);
		ajouterBlocFormulaire(infos, 0, 1, I18n.t("patients.telephone"), champTelephone);
		ajouterBlocFormulaire(infos, 1, 1, I18n.t("patients.email"), champEmail);
		ajouterBlocFormulaire(infos, 0, 2, I18n.t("patients.genre"), genre);
		ajouterBlocFormulaire(infos, 1, 2, I18n.t("patients.naissance"), naissance);
		VBox blocAdresse = blocFormulaire(I18n.t("patients.adresse"), adresse);
		// The address block spans both columns of the last grid row.
		infos.add(blocAdresse, 0, 3, 2, 1);
		GridPane.setHgrow(blocAdresse, Priority.ALWAYS);

		List<LigneAntecedentLibre> lignesAntecedents = new ArrayList<>();
		VBox listeAntecedents = new VBox(10);
		Button btnAntecedent = new Button("+ " + I18n.t("patients.ajouterAntecedent"));
		btnAntecedent.getStyleClass().add("btn-table");
		btnAntecedent.setOnAction(e -> ajouterLigneAntecedentLibre(listeAntecedents, lignesAntecedents));
		HBox barreAntecedents = barreAjoutFormulaire(btnAntecedent);
		// One empty row is added at the start so the tab is not blank. Empty rows are skipped when
		// the JSON is built.
		ajouterLigneAntecedentLibre(listeAntecedents, lignesAntecedents);
		VBox antecedentsBox = new VBox(12, barreAntecedents, listeAntecedents);
		antecedentsBox.setPadding(new Insets(14));

		List<LigneDocumentLibre> lignesDocuments = new ArrayList<>();
		VBox listeDocuments = new VBox(10);
		Button btnDocument = new Button("+ " + I18n.t("patients.ajouterDocument"));
		btnDocument.getStyleClass().add("btn-table");
		btnDocument.setOnAction(e -> ajouterLigneDocumentLibre(listeDocuments, lignesDocuments));
		HBox barreDocuments = barreAjoutFormulaire(btnDocument);
		ajouterLigneDocumentLibre(listeDocuments, lignesDocuments);
		VBox documentsBox = new VBox(12, barreDocuments, listeDocuments);
		documentsBox.setPadding(new Insets(14));

		Tab tabInfos = new Tab(I18n.t("patients.informations"), scrollFormulaire(infos));
		Tab tabAntecedents = new Tab(I18n.t("patients.antecedents"), scrollFormulaire(antecedentsBox));
		Tab tabDocuments = new Tab(I18n.t("patients.documents"), scrollFormulaire(documentsBox));
		TabPane onglets = new TabPane(tabInfos, tabAntecedents, tabDocuments);
		onglets.setTabClosingPolicy(TabPane.TabClosingPolicy.UNAVAILABLE);
		onglets.setPrefHeight(500);
		onglets.getStyleClass().add("patient-form-onglets");

		// Hidden and unmanaged until a validation fails, so it takes no space at first.
		Label lblErreur = new Label();
		lblErreur.setManaged(false);
		lblErreur.setVisible(false);
		lblErreur.setWrapText(true);
		lblErreur.getStyleClass().add("patient-form-erreur");

		VBox contenu = new VBox(10, lblErreur, onglets);
		contenu.getStyleClass().add("patient-formulaire");

		Dialog<ButtonType> d = Ui.formulaire(
				edit == null ? I18n.t("patients.ajouterLibreTitre")
							 : I18n.t("patients.modifierLibreTitre"),
				contenu);
		d.setResizable(true);
		DialogPane pane = d.getDialogPane();
		pane.setMinWidth(760);
		pane.setPrefWidth(820);
		pane.setPrefHeight(660);

		Button btnOk = (Button) pane.lookupButton(ButtonType.OK);
		if (edit == null) btnOk.setText(I18n.t("commun.ajouter"));

		// A filter on ACTION runs before the dialog closes. Consuming the event keeps the dialog
		// open with the user's input. The checks run in order (required fields, email, history,
		// documents), and the first failure shows its message and switches to the tab concerned.
		btnOk.addEventFilter(ActionEvent.ACTION, evt -> {
			if (champNom.getText().trim().isEmpty() || champPrenom.getText().trim().isEmpty()
					|| champTelephone.getText().trim().isEmpty()) {
				afficherErreurFormulaire(lblErreur, I18n.t("patients.saisieInvalide"));
				onglets.getSelectionModel().select(tabInfos);
				evt.consume();
				return;
			}

			String email = champEmail.getText().trim();
			if (!email.isEmpty() && !email.matches("^[^@\\s]+@[^@\\s]+\\.[^@\\s]+$")) {
				afficherErreurFormulaire(lblErreur, I18n.t("patients.emailInvalide"));
				onglets.getSelectionModel().select(tabInfos);
				evt.consume();
				return;
			}

			for (LigneAntecedentLibre ligne : lignesAntecedents) {
				// A description without a type is rejected. A type without a description is
				// accepted.
				if (ligne.type.getText().trim().isEmpty() && !ligne.description.getText().trim().isEmpty()) {
					afficherErreurFormulaire(lblErreur, I18n.t("patients.antecedentIncomplet"));
					onglets.getSelectionModel().select(tabAntecedents);
					evt.consume();
					return;
				}
			}

			for (LigneDocumentLibre ligne : lignesDocuments) {
				boolean vide = ligne.designation.getText().trim().isEmpty()
						&& ligne.type.getValue() == null
						&& ligne.fichier == null;
				boolean complet = !ligne.designation.getText().trim().isEmpty()
						&& ligne.type.getValue() != null
						&& ligne.fichier != null;
				// A row must be either fully empty or fully filled. A file picked without a type,
				// for example, is rejected.
				if (!vide && !complet) {
					afficherErreurFormulaire(lblErreur, I18n.t("patients.documentIncomplet"));
					onglets.getSelectionModel().select(tabDocuments);
					evt.consume();
					return;
				}
			}
		});

		// Cancel or closing the window returns something other than OK, and all input is
		// discarded.
		if (d.showAndWait().orElse(null) != ButtonType.OK) return;

		JSONObject json = new JSONObject();
		Json.put(json, "nom", champNom.getText().trim());
		Json.put(json, "prenom", champPrenom.getText().trim());
		Json.put(json, "telephone", champTelephone.getText().trim());
		// Empty optional fields are sent as an explicit JSON null rather than left out.
		Json.put(json, "email", champEmail.getText().trim().isEmpty()
				? JSONObject.NULL : champEmail.getText().trim());
		Json.put(json, "adresse", adresse.getText().trim().isEmpty()
				? JSONObject.NULL : adresse.getText().trim());
		Json.put(json, "genre", genre.getValue() == null ? JSONObject.NULL : genre.getValue());
		Json.put(json, "date_naissance", naissance.getValue() == null
				? JSONObject.NULL : naissance.getValue().toString());

		JSONArray antecedents = new JSONArray();
		for (LigneAntecedentLibre ligne : lignesAntecedents) {
			// Rows without a type are skipped, including the fully empty starting row.
			if (ligne.type.getText().trim().isEmpty()) continue;
			JSONObject a = new JSONObject();
			Json.put(a, "type", ligne.type.getText().trim());
			Json.put(a, "description", ligne.description.getText().trim().isEmpty()
					? JSONObject.NULL : ligne.description.getText().trim());
			antecedents.put(a);
		}
		if (antecedents.length() > 0) {
			Json.put(json, "antecedents", antecedents);
		}

		JSONArray documents = new JSONArray();
		for (LigneDocumentLibre ligne : lignesDocuments) {
			// Validation guarantees a chosen type whenever the designation and the file are both
			// set, so getValue() is not null here.
			if (ligne.designation.getText().trim().isEmpty() || ligne.fichier == null) continue;
			JSONObject document = new JSONObject();
			Json.put(document, "designation", ligne.designation.getText().trim());
			Json.put(document, "fichier", ligne.fichier);
			Json.put(document, "type_document_id", ligne.type.getValue().getId());
			documents.put(document);
		}
		// When creating, documents go inside the patient payload. When editing, they are sent by a
		// second request after the update succeeds.
		if (edit == null && documents.length() > 0) {
			Json.put(json, "documents", documents);
		}

		enregistrerPatientLibre(edit, json, documents);
	}

	/**
	 * Posts to the create or modify route. When editing, it then posts the new documents
	 * separately. A document failure is reported, but the list is still reloaded.
	 */
	private void enregistrerPatientLibre(ModelePatientLibre edit,
										 JSONObject json,
										 JSONArray documents) {
		new Thread(() -> {
			try {
				JSONObject resp = NetworkApi.httpPost(json,
						edit == null ? "/api/v1/medecin/add-patient-libre"
									 : ExternalRoute.patientLibreModifier(edit.getId()));
				// Any status of 400 or more counts as failure. A null response ends the save
				// silently and skips the reload.
				if (resp == null || resp.optInt("http_status") >= 400) {
					if (resp != null) {
						String msg = resp.optString("message", I18n.t("commun.erreurServeur"));
						Platform.runLater(() -> Ui.erreur(msg));
					}
					return;
				}

				if (edit != null && documents.length() > 0) {
					JSONObject payload = new JSONObject();
					Json.put(payload, "documents", documents);
					JSONObject respDocs = NetworkApi.httpPost(payload,
							ExternalRoute.patientLibreAjouterDocuments(edit.getId()));
					if (respDocs == null || respDocs.optInt("http_status") >= 400) {
						String msg = respDocs == null
								? I18n.t("patients.documentsNonEnregistres")
								: respDocs.optString("message", I18n.t("patients.documentsNonEnregistres"));
						Platform.runLater(() -> Ui.erreur(msg));
					}
				}
				// Called from this background thread. chargerLibres starts its own thread and
				// applies the result on the JavaFX thread.
				chargerLibres();
			} catch (Exception e) {
				Platform.runLater(() -> Ui.erreur(I18n.t("commun.erreurReseau")));
			}
		}, "enregistrement-patient-libre").start();
	}

	/**
	 * Runs once from initialize. Until it answers, the document type combos are empty.
	 */
	private void chargerTypesDocuments() {
		new Thread(() -> {
			try {
				JSONObject resp = NetworkApi.httpGet("/api/v1/medecin/types-documents");
				if (resp == null) return;
				if (resp.optInt("http_status") != 200) {
					String message = resp.optString("message", I18n.t("commun.erreurServeur"));
					Platform.runLater(() -> Ui.erreur(message));
					return;
				}
				JSONArray data = resp.optJSONArray("data");
				List<ModeleTypeDocument> types = new ArrayList<>();
				if (data != null) {
					for (int i = 0; i < data.length(); i++) {
						JSONObject json = data.optJSONObject(i);
						if (json != null) types.add(ModeleTypeDocument.fromJson(json));
					}
				}
				// setAll runs on the JavaFX thread, and every combo built on the shared list
				// updates with it.
				Platform.runLater(() -> typesDocuments.setAll(types));
			} catch (Exception e) {
				Platform.runLater(() -> Ui.erreur(I18n.t("commun.erreurReseau")));
			}
		}, "chargement-types-documents").start();
	}

	private void ajouterBlocFormulaire(GridPane grille, int col, int row, String label, Node champ) {
		VBox bloc = blocFormulaire(label, champ);
		grille.add(bloc, col, row);
		GridPane.setHgrow(bloc, Priority.ALWAYS);
	}

	private VBox blocFormulaire(String label, Node champ) {
		Label lbl = new Label(label);
		lbl.getStyleClass().add("patient-form-label");
		// Only Region subclasses have a max width. Setting it lets the field fill its grid cell.
		if (champ instanceof Region) {
			((Region) champ).setMaxWidth(Double.MAX_VALUE);
		}
		champ.getStyleClass().add("form-champ");
		VBox bloc = new VBox(6, lbl, champ);
		bloc.getStyleClass().add("patient-form-bloc");
		return bloc;
	}

	private HBox barreAjoutFormulaire(Button bouton) {
		// The growing spacer pushes the button to the right edge.
		Region vide = new Region();
		HBox.setHgrow(vide, Priority.ALWAYS);
		HBox barre = new HBox(vide, bouton);
		barre.setAlignment(Pos.CENTER_RIGHT);
		return barre;
	}

	private ScrollPane scrollFormulaire(Node contenu) {
		ScrollPane scroll = new ScrollPane(contenu);
		// Fitting to width with no horizontal bar makes long content wrap instead of scrolling
		// sideways.
		scroll.setFitToWidth(true);
		scroll.setHbarPolicy(ScrollPane.ScrollBarPolicy.NEVER);
		scroll.setVbarPolicy(ScrollPane.ScrollBarPolicy.AS_NEEDED);
		scroll.getStyleClass().add("patient-form-scroll");
		return scroll;
	}

	private void ajouterLigneAntecedentLibre(VBox liste, List<LigneAntecedentLibre> lignes) {
		LigneAntecedentLibre ligne = new LigneAntecedentLibre();
		ligne.type = new TextField();
		ligne.type.setPromptText(I18n.t("patients.antecedentType"));
		ligne.description = new TextArea();
		ligne.description.setPromptText(I18n.t("patients.descriptionAntecedent"));
		ligne.description.setPrefRowCount(2);
		ligne.type.setMaxWidth(Double.MAX_VALUE);
		ligne.description.setMaxWidth(Double.MAX_VALUE);
		ligne.type.getStyleClass().add("form-champ");
		ligne.description.getStyleClass().add("form-champ");

		Button btnSupprimer = Ui.boutonSupprimer(null);
		HBox entete = new HBox(8, ligne.type, btnSupprimer);
		HBox.setHgrow(ligne.type, Priority.ALWAYS);
		VBox bloc = new VBox(8, entete, ligne.description);
		bloc.getStyleClass().add("patient-form-ligne");
		// Removes the row both from the screen and from the list, so validation and saving ignore
		// it. The handler is set here because it needs the block built just above.
		btnSupprimer.setOnAction(e -> {
			liste.getChildren().remove(bloc);
			lignes.remove(ligne);
		});

		lignes.add(ligne);
		liste.getChildren().add(bloc);
	}

	private void ajouterLigneDocumentLibre(VBox liste, List<LigneDocumentLibre> lignes) {
		LigneDocumentLibre ligne = new LigneDocumentLibre();
		ligne.designation = new TextField();
		ligne.designation.setPromptText(I18n.t("consultations.docDesignation"));
		ligne.designation.setMaxWidth(Double.MAX_VALUE);
		// Built on the shared type list, so types that arrive late still appear in this combo.
		ligne.type = new ComboBox<>(typesDocuments);
		ligne.type.setPromptText(I18n.t("patients.typeDocumentPrompt"));
		ligne.type.setPrefWidth(220);
		ligne.lblFichier = new Label(I18n.t("consultations.aucunFichier"));
		ligne.lblFichier.getStyleClass().add("patient-form-fichier");

		ligne.designation.getStyleClass().add("form-champ");
		ligne.type.getStyleClass().add("form-champ");

		Button btnFichier = new Button(I18n.t("consultations.choisirFichier"));
		btnFichier.getStyleClass().add("btn-table");
		btnFichier.setOnAction(e -> choisirFichierPatientLibre(ligne, btnFichier));

		Button btnSupprimer = Ui.boutonSupprimer(null);
		HBox principale = new HBox(10, ligne.designation, ligne.type, btnSupprimer);
		HBox.setHgrow(ligne.designation, Priority.ALWAYS);

		HBox secondaire = new HBox(10, btnFichier, ligne.lblFichier);
		secondaire.setAlignment(Pos.CENTER_LEFT);
		VBox bloc = new VBox(9, principale, secondaire);
		bloc.getStyleClass().add("patient-form-ligne");
		// Removes the row from both the layout and the list that validation and saving read.
		btnSupprimer.setOnAction(e -> {
			liste.getChildren().remove(bloc);
			lignes.remove(ligne);
		});

		lignes.add(ligne);
		liste.getChildren().add(bloc);
	}

	/**
	 * Reads the whole file into memory and stores it as a data URI. The MIME type comes from
	 * probeContentType, falling back to application/octet-stream. If the read fails, the row's
	 * earlier choice stays as it was.
	 */
	private void choisirFichierPatientLibre(LigneDocumentLibre ligne, Node parent) {
		FileChooser chooser = new FileChooser();
		chooser.setTitle(I18n.t("consultations.choisirFichier"));
		chooser.getExtensionFilters().addAll(
				new FileChooser.ExtensionFilter("PDF / Images", "*.pdf", "*.png", "*.jpg", "*.jpeg"),
				new FileChooser.ExtensionFilter(I18n.t("patients.tousFichiers"), "*.*"));

		// The parent's window owns the chooser, so it opens modal over the form.
		File file = chooser.showOpenDialog(parent.getScene().getWindow());
		if (file == null) return;

		try {
			byte[] bytes = Files.readAllBytes(file.toPath());
			String mime = Files.probeContentType(file.toPath());
			if (mime == null) mime = "application/octet-stream";
			ligne.fichier = "data:" + mime + ";base64," + Base64.getEncoder().encodeToString(bytes);
			ligne.lblFichier.setText(file.getName());
			ligne.lblFichier.setTooltip(new Tooltip(file.getAbsolutePath()));
			if (ligne.designation.getText().trim().isEmpty()) {
				String nom = file.getName();
				int point = nom.lastIndexOf('.');
				// A blank designation gets the file name without its last extension:
				// "radio.thorax.png" gives "radio.thorax". A name whose only dot comes first, such
				// as ".notes", is kept whole.
				ligne.designation.setText(point > 0 ? nom.substring(0, point) : nom);
			}
		} catch (Exception e) {
			Ui.erreur(I18n.t("consultations.erreurFichier"));
		}
	}

	private void afficherErreurFormulaire(Label lblErreur, String message) {
		lblErreur.setText(message);
		lblErreur.setManaged(true);
		lblErreur.setVisible(true);
	}

    private void supprimerLibre(ModelePatientLibre p) {
        // The confirmation is shown on the JavaFX thread before any thread starts. Declining does
        // nothing.
        if (!Ui.confirmer(I18n.t("commun.confirmerSuppression") + "\n" + p.getNomComplet())) return;
        new Thread(() -> {
            try {
				JSONObject resp = NetworkApi.httpPost(new JSONObject(),
						ExternalRoute.patientLibreSupprimer(p.getId()));
                // A null response shows no message. The list is still reloaded afterwards.
                if (resp != null && resp.optInt("http_status") >= 400) {
                    String msg = resp.optString("message", I18n.t("commun.erreurServeur"));
                    Platform.runLater(() -> Ui.erreur(msg));
                }
            } catch (Exception e) {
                Platform.runLater(() -> Ui.erreur(I18n.t("commun.erreurReseau")));
            }
            // Reached after success, after an error status and after an exception, so the list
            // always reflects the server's state.
            chargerLibres();
        }).start();
    }

    // ── Utilitaires ───────────────────────────────────────────────────────────
    private static String encoder(String s) {
        // Form encoding turns spaces into "+": "ben ali" becomes "ben+ali". UTF-8 is a charset
        // every Java runtime must support.
        try { return URLEncoder.encode(s, "UTF-8"); }
        catch (UnsupportedEncodingException e) { return s; }
    }
    private static String montant(double v) {
        // Whole amounts drop their decimals: 250.0 gives "250". Other amounts keep them: 250.75
        // gives "250.75".
        return (v == Math.floor(v)) ? String.valueOf((long) v) : String.valueOf(v);
    }
}
