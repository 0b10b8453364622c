/*
 * JavaFX controller for an establishment's patient screen with two tabs: a searchable, paged table
 * of public patients whose row button opens a dialog listing that patient's relatives, and a paged
 * table of free patients with add, edit and delete. Every server call runs on a new background
 * thread through NetworkApi, and its results go back to the FX thread with Platform.runLater
 * before any control is touched. Each table keeps its own current page, last page and load
 * counter, and the counter lets a late reply be dropped once a newer load has started. Add, edit
 * and delete post JSON, then reload the free-patient table whatever the outcome.
 */
package alriren.etablissement.Patients;

import de.jensd.fx.glyphs.fontawesome.FontAwesomeIcon;

import alriren.Helpers.I18n;
import alriren.Helpers.Json;
import alriren.Helpers.NetworkApi;
import alriren.Helpers.Ui;
import alriren.Models.ModelePatient;
import alriren.Models.ModelePatientLibre;
import alriren.Routage.ExternalRouteEtab;

import java.io.UnsupportedEncodingException;
import java.net.URL;
import java.net.URLEncoder;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.ResourceBundle;

import javafx.application.Platform;
import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.collections.FXCollections;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.geometry.Insets;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.ComboBox;
import javafx.scene.control.DatePicker;
import javafx.scene.control.Dialog;
import javafx.scene.control.Label;
import javafx.scene.control.Tab;
import javafx.scene.control.TableCell;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.control.TextField;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.VBox;

import org.json.JSONArray;
import org.json.JSONObject;

public class FXMLPatientsController implements Initializable {

    /**
     * Used both to parse an existing birth date and to format the picked one for the payload, e.g.
     * 2001-03-09.
     */
    private static final DateTimeFormatter FORMAT_ISO = DateTimeFormatter.ofPattern("yyyy-MM-dd");

    @FXML private Label lblSousTitre;
    @FXML private Tab tabPublics;
    @FXML private Tab tabLibres;
    @FXML private TextField champRecherchePublics;
    @FXML private Button btnRecherchePublics;
    @FXML private TableView<ModelePatient> tablePublics;
    @FXML private Button btnPrecedentPublics;
    @FXML private Button btnSuivantPublics;
    @FXML private Label lblPagePublics;
    @FXML private Button btnAjouterLibre;
    @FXML private TableView<ModelePatientLibre> tableLibres;
    @FXML private Button btnPrecedentLibres;
    @FXML private Button btnSuivantLibres;
    @FXML private Label lblPageLibres;

    /**
     * Pages are 1-based; the last page comes from the server's meta.last_page on the previous
     * completed load.
     */
    private int pagePublics = 1;
    private int dernierePagePublics = 1;
    /**
     * Trimmed search term; empty means no search parameter is sent.
     */
    private String recherchePublics = "";
    /**
     * Sequence number of the latest public load; a reply is applied only if the number it captured
     * still equals this, so an older reply cannot overwrite a newer page.
     */
    private int dernierChargementPublics;

    private int pageLibres = 1;
    private int dernierePageLibres = 1;
    /**
     * Same sequence guard as for public patients, applied to free-patient loads.
     */
    private int dernierChargementLibres;

    @Override
    public void initialize(URL url, ResourceBundle rb) {
        lblSousTitre.setText(I18n.t("patientsEtab.sousTitre"));
        tabPublics.setText(I18n.t("patientsEtab.tabPublics"));
        tabLibres.setText(I18n.t("patientsEtab.tabLibres"));
        champRecherchePublics.setPromptText(I18n.t("commun.rechercher"));
        btnRecherchePublics.setText(I18n.t("commun.rechercher"));
        btnAjouterLibre.setText("+ " + I18n.t("commun.ajouter"));

        construireColonnesPublics();
        construireColonnesLibres();
        chargerPublics();
        chargerLibres();
    }

    // ================= Patients publics (consultation + proches) =================

    private void construireColonnesPublics() {
        // Each text column reads one getter through ExtracteurP, with a translated header.
        tablePublics.getColumns().add(colPublic(I18n.t("patients.nom"),       ModelePatient::getNom));
        tablePublics.getColumns().add(colPublic(I18n.t("patients.prenom"),    ModelePatient::getPrenom));
        tablePublics.getColumns().add(colPublic(I18n.t("patients.telephone"), ModelePatient::getTelephone));
        tablePublics.getColumns().add(colPublic(I18n.t("patients.genre"),     ModelePatient::getGenre));
        tablePublics.getColumns().add(colPublic(I18n.t("patients.wilaya"),    ModelePatient::getWilaya));

        TableColumn<ModelePatient, ModelePatient> colA = new TableColumn<>(I18n.t("commun.actions"));
        // The action column's value is the row object itself, so the cell's button acts on that
        // exact patient.
        colA.setCellValueFactory(c -> new SimpleObjectProperty<>(c.getValue()));
        colA.setPrefWidth(90);
        colA.setCellFactory(col -> new TableCell<ModelePatient, ModelePatient>() {
            @Override protected void updateItem(ModelePatient p, boolean empty) {
                super.updateItem(p, empty);
                // Cells are reused while scrolling, so empty rows must clear their graphic or they
                // would keep a button for a patient shown earlier.
                if (empty || p == null) { setGraphic(null); return; }
                Button btn = Ui.boutonIcone(FontAwesomeIcon.USERS, "btn-table",
                    I18n.t("patientsEtab.proches"), () -> ouvrirProches(p));
                setGraphic(Ui.groupeActions(btn));
            }
        });
        tablePublics.getColumns().add(colA);
        tablePublics.setColumnResizePolicy(TableView.CONSTRAINED_RESIZE_POLICY);
        tablePublics.setPlaceholder(new Label(I18n.t("commun.aucuneDonnee")));
    }

    /**
     * Builds a read-only string column whose value is read from the model each time the cell asks,
     * wrapped in a fresh property rather than bound to it.
     */
    private TableColumn<ModelePatient, String> colPublic(String entete, ExtracteurP x) {
        TableColumn<ModelePatient, String> c = new TableColumn<>(entete);
        c.setCellValueFactory(f -> new SimpleStringProperty(x.valeur(f.getValue())));
        return c;
    }

    private void chargerPublics() {
        // The number is taken on the FX thread before the worker starts, so it identifies this
        // request.
        int numero = ++dernierChargementPublics;
        new Thread(() -> {
            try {
                // page and search are read when the worker runs; e.g. page 2 with "ben ali" gives
                // ...?page=2&search=ben+ali, as URLEncoder turns spaces into plus signs.
                String url = "/api/v1/etablissement/patients-publics?page=" + pagePublics
                    + (recherchePublics.isEmpty() ? "" : "&search=" + enc(recherchePublics));
                JSONObject rep = NetworkApi.httpGet(url);
                // A null reply ends the load silently and leaves the table as it was.
                if (rep == null) return;
                // Any status other than 200 shows the server's message, or a generic server error
                // when it has none.
                if (rep.optInt("http_status") != 200) {
                    String message = rep.optString("message", I18n.t("commun.erreurServeur"));
                    Platform.runLater(() -> Ui.erreur(message));
                    return;
                }

                JSONArray data = rep.optJSONArray("data");
                List<ModelePatient> l = new ArrayList<>();
                // A missing data array yields an empty table.
                if (data != null) for (int i = 0; i < data.length(); i++) l.add(ModelePatient.fromJson(data.optJSONObject(i)));

                JSONObject meta = rep.optJSONObject("meta");
                // A missing meta object or last_page falls back to 1, which disables the next
                // button.
                int last = meta != null ? meta.optInt("last_page", 1) : 1;

                Platform.runLater(() -> {
                    // Drops the reply if another public load was started after this one.
                    if (numero != dernierChargementPublics) return;
                    dernierePagePublics = last;
                    tablePublics.setItems(FXCollections.observableArrayList(l));
                    lblPagePublics.setText(pagePublics + " / " + dernierePagePublics);
                    // E.g. page 1 of 3 disables only previous; page 3 of 3 disables only next.
                    btnPrecedentPublics.setDisable(pagePublics <= 1);
                    btnSuivantPublics.setDisable(pagePublics >= dernierePagePublics);
                });
            } catch (Exception e) {
                // Any exception, parsing included, is reported as a network error.
                Platform.runLater(() -> Ui.erreur(I18n.t("commun.erreurReseau")));
            }
        }).start();
    }

    @FXML private void rechercherPublics() {
        // A null text counts as empty; a new search goes back to page 1 because the old page may
        // not exist in the new results.
        recherchePublics = champRecherchePublics.getText() == null ? "" : champRecherchePublics.getText().trim();
        pagePublics = 1;
        chargerPublics();
    }

    /**
     * Both guards keep the page within 1 and the last page known from the previous load.
     */
    @FXML private void pagePrecedentePublics() { if (pagePublics > 1) { pagePublics--; chargerPublics(); } }
    @FXML private void pageSuivantePublics() { if (pagePublics < dernierePagePublics) { pagePublics++; chargerPublics(); } }

    /**
     * Reads one display string from a public patient for colPublic.
     */
    private interface ExtracteurP { String valeur(ModelePatient p); }

    /**
     * Fetches the relatives on a worker thread and shows the dialog on the FX thread; a server
     * error or exception shows a message instead of the dialog.
     */
    private void ouvrirProches(ModelePatient patient) {
        // Chargement des proches du patient
        new Thread(() -> {
            List<String[]> proches = new ArrayList<>();
            try {
                JSONObject rep = NetworkApi.httpGet(
                    ExternalRouteEtab.prochesPatient(patient.getId()));
                // A null reply matches neither branch, so the dialog still opens with an empty
                // list.
                if (rep != null && rep.optInt("http_status") == 200) {
                    JSONArray d = rep.optJSONArray("data");
                    if (d == null && rep.opt("data") instanceof JSONArray)
                        d = rep.getJSONArray("data");
                    if (d != null) {
                        for (int i = 0; i < d.length(); i++) {
                            JSONObject p = d.optJSONObject(i);
                            if (p == null) continue;
                            // Joined then trimmed so a missing part leaves no stray space, e.g.
                            // nom "Haddad" and prenom "" give "Haddad".
                            String nom = (p.optString("nom", "") + " " + p.optString("prenom", "")).trim();
                            // Uses lien_parente, falling back to lien when lien_parente is absent
                            // or JSON null.
                            String lien = p.isNull("lien_parente") ? p.optString("lien", "") : p.optString("lien_parente", "");
                            proches.add(new String[]{nom, lien});
                        }
                    }
                } else if (rep != null) {
                    String message = rep.optString("message", I18n.t("commun.erreurServeur"));
                    Platform.runLater(() -> Ui.erreur(message));
                    return;
                }
            } catch (Exception e) {
                Platform.runLater(() -> Ui.erreur(I18n.t("commun.erreurReseau")));
                return;
            }
            // Reached on success and on a null reply, where the empty list shows the no-relatives
            // label.
            Platform.runLater(() -> afficherProches(patient, proches));
        }).start();
    }

    private void afficherProches(ModelePatient patient, List<String[]> proches) {
        VBox contenu = new VBox(8);
        contenu.setPadding(new Insets(6));
        if (proches.isEmpty()) {
            contenu.getChildren().add(new Label(I18n.t("patientsEtab.aucunProche")));
        } else {
            for (String[] pr : proches) {
                String ligne = pr[0];
                // The relationship is appended only if non-empty and not the literal text "null",
                // e.g. {"Haddad Sara","mère"} gives "Haddad Sara  —  mère".
                if (pr[1] != null && !pr[1].isEmpty() && !"null".equals(pr[1])) ligne += "  —  " + pr[1];
                contenu.getChildren().add(new Label(ligne));
            }
        }
        // The {0} placeholder in the translated title is replaced by the patient's full name.
        Dialog<ButtonType> d = Ui.formulaire(I18n.t("patientsEtab.prochesDe").replace("{0}", patient.getNomComplet()), contenu);
        // Only a Close button is kept; lookupButton may return null, hence the check before
        // relabelling it.
        d.getDialogPane().getButtonTypes().setAll(ButtonType.CLOSE);
        Button fermer = (Button) d.getDialogPane().lookupButton(ButtonType.CLOSE);
        if (fermer != null) fermer.setText(I18n.t("commun.fermer"));
        d.showAndWait();
    }

    // ================= Patients libres (CRUD) =================

    private void construireColonnesLibres() {
        tableLibres.getColumns().add(colLibre(I18n.t("patients.nom"),       ModelePatientLibre::getNom));
        tableLibres.getColumns().add(colLibre(I18n.t("patients.prenom"),    ModelePatientLibre::getPrenom));
        tableLibres.getColumns().add(colLibre(I18n.t("patients.telephone"), ModelePatientLibre::getTelephone));
        tableLibres.getColumns().add(colLibre(I18n.t("patients.genre"),     ModelePatientLibre::getGenre));
        tableLibres.getColumns().add(colLibre(I18n.t("patients.email"),     ModelePatientLibre::getEmail));

        TableColumn<ModelePatientLibre, ModelePatientLibre> colA = new TableColumn<>(I18n.t("commun.actions"));
        colA.setCellValueFactory(c -> new SimpleObjectProperty<>(c.getValue()));
        colA.setPrefWidth(110);
        colA.setCellFactory(col -> new TableCell<ModelePatientLibre, ModelePatientLibre>() {
            @Override protected void updateItem(ModelePatientLibre p, boolean empty) {
                super.updateItem(p, empty);
                if (empty || p == null) { setGraphic(null); return; }
                // Edit and delete buttons are bound to this row's patient.
                Button btnEd = Ui.boutonModifier(() -> ouvrirFormulaireLibre(p));
                Button btnDel = Ui.boutonSupprimer(() -> supprimerLibre(p));
                setGraphic(Ui.groupeActions(btnEd, btnDel));
            }
        });
        tableLibres.getColumns().add(colA);
        tableLibres.setColumnResizePolicy(TableView.CONSTRAINED_RESIZE_POLICY);
        tableLibres.setPlaceholder(new Label(I18n.t("commun.aucuneDonnee")));
    }

    private TableColumn<ModelePatientLibre, String> colLibre(String entete, ExtracteurL x) {
        TableColumn<ModelePatientLibre, String> c = new TableColumn<>(entete);
        c.setCellValueFactory(f -> new SimpleStringProperty(x.valeur(f.getValue())));
        return c;
    }

    /**
     * Same flow as chargerPublics, with no search parameter.
     */
    private void chargerLibres() {
        int numero = ++dernierChargementLibres;
        new Thread(() -> {
            try {
                JSONObject rep = NetworkApi.httpGet("/api/v1/etablissement/patients-libres?page=" + pageLibres);
                if (rep == null) return;
                if (rep.optInt("http_status") != 200) {
                    String message = rep.optString("message", I18n.t("commun.erreurServeur"));
                    Platform.runLater(() -> Ui.erreur(message));
                    return;
                }
                JSONArray data = rep.optJSONArray("data");
                List<ModelePatientLibre> l = new ArrayList<>();
                if (data != null) for (int i = 0; i < data.length(); i++) l.add(ModelePatientLibre.fromJson(data.optJSONObject(i)));
                JSONObject meta = rep.optJSONObject("meta");
                int last = meta != null ? meta.optInt("last_page", 1) : 1;

                Platform.runLater(() -> {
                    if (numero != dernierChargementLibres) return;
                    // If the page now lies past the last one, e.g. page 3 after deleting its only
                    // row when last_page becomes 2, it is clamped and reloaded under a new
                    // sequence number.
                    if (pageLibres > last) { pageLibres = last; chargerLibres(); return; }
                    dernierePageLibres = last;
                    tableLibres.setItems(FXCollections.observableArrayList(l));
                    lblPageLibres.setText(pageLibres + " / " + dernierePageLibres);
                    btnPrecedentLibres.setDisable(pageLibres <= 1);
                    btnSuivantLibres.setDisable(pageLibres >= dernierePageLibres);
                });
            } catch (Exception e) {
                Platform.runLater(() -> Ui.erreur(I18n.t("commun.erreurReseau")));
            }
        }).start();
    }

    @FXML private void pagePrecedenteLibres() { if (pageLibres > 1) { pageLibres--; chargerLibres(); } }
    @FXML private void pageSuivanteLibres() { if (pageLibres < dernierePageLibres) { pageLibres++; chargerLibres(); } }

    /**
     * Reads one display string from a free patient for colLibre.
     */
    private interface ExtracteurL { String valeur(ModelePatientLibre m); }

    @FXML
    private void ajouterLibre() { ouvrirFormulaireLibre(null); }

    private void ouvrirFormulaireLibre(ModelePatientLibre existant) {
        // Null means add with empty fields; otherwise the form is prefilled and the edit route is
        // used.
        boolean ajout = (existant == null);
        GridPane g = new GridPane();
        g.setHgap(12); g.setVgap(10); g.setPadding(new Insets(10));
        TextField tfNom   = new TextField(ajout ? "" : existant.getNom());
        TextField tfPren  = new TextField(ajout ? "" : existant.getPrenom());
        TextField tfTel   = new TextField(ajout ? "" : existant.getTelephone());
        TextField tfMail  = new TextField(ajout ? "" : existant.getEmail());
        TextField tfAdr   = new TextField(ajout ? "" : existant.getAdresse());
        ComboBox<String> cbGenre = new ComboBox<>(FXCollections.observableArrayList(
            I18n.t("sousUtilisateurs.homme"), I18n.t("sousUtilisateurs.femme")));
        cbGenre.setMaxWidth(Double.MAX_VALUE);
        // The combo holds translated labels; a stored "femme" picks the female label and any other
        // value the male one. In add mode nothing is selected.
        if (!ajout) cbGenre.setValue("femme".equals(existant.getGenre()) ? I18n.t("sousUtilisateurs.femme") : I18n.t("sousUtilisateurs.homme"));
        DatePicker dpNaissance = new DatePicker();
        if (!ajout) {
            // A missing or unparseable date throws, is caught, and leaves the picker empty.
            try { dpNaissance.setValue(LocalDate.parse(existant.getDateNaissance(), FORMAT_ISO)); }
            catch (Exception e) { /* format inconnu -> vide */ }
        }

        // r advances per row, putting each label in column 0 and its field in column 1.
        int r = 0;
        g.add(new Label(I18n.t("patients.nom")), 0, r); g.add(tfNom, 1, r++);
        g.add(new Label(I18n.t("patients.prenom")), 0, r); g.add(tfPren, 1, r++);
        g.add(new Label(I18n.t("patients.telephone")), 0, r); g.add(tfTel, 1, r++);
        g.add(new Label(I18n.t("patients.email")), 0, r); g.add(tfMail, 1, r++);
        g.add(new Label(I18n.t("patients.genre")), 0, r); g.add(cbGenre, 1, r++);
        g.add(new Label(I18n.t("patients.naissance")), 0, r); g.add(dpNaissance, 1, r++);
        g.add(new Label(I18n.t("patients.adresse")), 0, r); g.add(tfAdr, 1, r++);

        Dialog<ButtonType> d = Ui.formulaire(ajout ? I18n.t("patientsEtab.ajouterLibreTitre")
            : I18n.t("patientsEtab.modifierLibreTitre"), g);
        // Validation runs only after the dialog closes, so invalid input shows an error and the
        // form is not reopened.
        Optional<ButtonType> res = d.showAndWait();
        // Cancel or closing the window sends nothing.
        if (!res.isPresent() || res.get() != ButtonType.OK) return;

        String nom = tfNom.getText().trim();
        String prenom = tfPren.getText().trim();
        String tel = tfTel.getText().trim();
        // Name, first name and phone are required; email, address and birth date may be empty.
        if (nom.isEmpty() || prenom.isEmpty() || tel.isEmpty()) {
            Ui.erreur(I18n.t("patients.saisieInvalide")); return;
        }

        JSONObject payload = new JSONObject();
        Json.put(payload, "nom", nom);
        Json.put(payload, "prenom", prenom);
        Json.put(payload, "telephone", tel);
        Json.put(payload, "email", tfMail.getText().trim());
        Json.put(payload, "adresse", tfAdr.getText().trim());
        // The selected label is mapped back to the API value; no selection gives "homme".
        Json.put(payload, "genre", "femme".equals(genreDepuisLibelle(cbGenre.getValue())) ? "femme" : "homme");
        // date_naissance is left out of the payload when no date is picked.
        if (dpNaissance.getValue() != null) Json.put(payload, "date_naissance", dpNaissance.getValue().format(FORMAT_ISO));

        // Add posts to a fixed route; edit uses the ExternalRouteEtab route built from the
        // patient's id.
        String urlPost = ajout ? "/api/v1/etablissement/add-patient-libre"
            : ExternalRouteEtab.patientLibreModifier(existant.getId());

        new Thread(() -> {
            try {
                JSONObject rep = NetworkApi.httpPost(payload, urlPost);
                // Only a status of 400 or more is reported; a null reply or any lower status shows
                // nothing.
                if (rep != null && rep.optInt("http_status") >= 400) {
                    // Erreur de l'API : on l'affiche au lieu d'un échec silencieux.
                    String msg = rep.optString("message", I18n.t("commun.erreurServeur"));
                    Platform.runLater(() -> Ui.erreur(msg));
                }
            } catch (Exception e) {
                Platform.runLater(() -> Ui.erreur(I18n.t("commun.erreurReseau")));
            }
            // The reload runs after success or failure, so the table shows the server's current
            // state.
            Platform.runLater(this::chargerLibres);
        }).start();
    }

    /**
     * Compares against the current translated female label; anything else, null included, becomes
     * "homme".
     */
    private String genreDepuisLibelle(String libelle) {
        return I18n.t("sousUtilisateurs.femme").equals(libelle) ? "femme" : "homme";
    }

    private void supprimerLibre(ModelePatientLibre p) {
        // The confirmation text includes the patient's full name; declining sends nothing.
        if (!Ui.confirmer(I18n.t("commun.confirmerSuppression") + "\n" + p.getNomComplet())) return;
        new Thread(() -> {
            try {
                // Deletion is a POST with an empty JSON body to the patient's delete route.
                JSONObject rep = NetworkApi.httpPost(new JSONObject(),
                    ExternalRouteEtab.patientLibreSupprimer(p.getId()));
                if (rep != null && rep.optInt("http_status") >= 400) {
                    String msg = rep.optString("message", I18n.t("commun.erreurServeur"));
                    Platform.runLater(() -> Ui.erreur(msg));
                }
            } catch (Exception e) {
                Platform.runLater(() -> Ui.erreur(I18n.t("commun.erreurReseau")));
            }
            // The reload also handles a now-empty last page through the clamp in chargerLibres.
            Platform.runLater(this::chargerLibres);
        }).start();
    }

    /**
     * UTF-8 is always supported by the JVM, so the fallback that returns the raw text should not
     * run in practice.
     */
    private static String enc(String s) {
        try { return URLEncoder.encode(s, "UTF-8"); }
        catch (UnsupportedEncodingException e) { return s; }
    }
}
