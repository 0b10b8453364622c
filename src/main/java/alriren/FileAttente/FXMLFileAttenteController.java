/*
 * Shows the day's waiting queue for a doctor. The table is filled from a server GET, and each
 * action posts a change and then reloads the whole queue through charger. Network calls run on new
 * plain threads. Every label, table or dialog update is pushed back to the JavaFX thread with
 * Platform.runLater. The date returned by the last successful load is kept in dateJour and sent
 * again with the call-next and add requests. Status codes and their translation keys come from the
 * STATUTS table, which is shared by the badge column and the status combo column.
 */
package alriren.FileAttente;

import alriren.Helpers.I18n;
import alriren.Helpers.Json;
import alriren.Helpers.NetworkApi;
import alriren.Helpers.Ui;
import alriren.Models.ModeleFileAttente;
import alriren.Models.ModelePatient;
import alriren.Models.ModelePatientLibre;
import alriren.Routage.ExternalRoute;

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
import javafx.util.StringConverter;

import org.json.JSONArray;
import org.json.JSONObject;

public class FXMLFileAttenteController implements Initializable
{
    /**
     * FXMLLoader injects these from the elements whose fx:id matches the field name, before
     * initialize is called.
     */
    @FXML private Label lblDateJour;
    @FXML private Label lblProchain;
    @FXML private Button btnAppeler;
    @FXML private Button btnAjouter;
    @FXML private TableView<ModeleFileAttente> tableFile;

    /**
     * Written only on the JavaFX thread inside charger's runLater block, and null until the first
     * load has applied its result.
     */
    private String dateJour;

    @Override
    public void initialize(URL url, ResourceBundle resources)
    {
        btnAppeler.setText(I18n.t("queue.appeler"));
        btnAjouter.setText("+ " + I18n.t("commun.ajouter"));

        // Columns are built first. charger returns at once and fills the table later from its
        // worker thread through Platform.runLater.
        construireColonnes();
        charger();
    }

    //#region ----- Colonnes et tableau -----

    private void construireColonnes()
    {
        TableColumn<ModeleFileAttente, Integer> colNumero = new TableColumn<>(I18n.t("queue.numero"));
        // PropertyValueFactory finds "numero" by reflection, through a numeroProperty() or
        // getNumero() accessor on ModeleFileAttente. If that accessor is renamed, the column goes
        // blank without any error.
        colNumero.setCellValueFactory(new PropertyValueFactory<>("numero"));
        colNumero.setPrefWidth(70);

        TableColumn<ModeleFileAttente, String> colPatient = new TableColumn<>(I18n.t("queue.patient"));
        colPatient.setCellValueFactory(new PropertyValueFactory<>("patientNomComplet"));
        colPatient.setPrefWidth(200);

        TableColumn<ModeleFileAttente, String> colMotif = new TableColumn<>(I18n.t("queue.motif"));
        colMotif.setCellValueFactory(new PropertyValueFactory<>("motif"));
        colMotif.setPrefWidth(200);

        TableColumn<ModeleFileAttente, ModeleFileAttente> colStatut = new TableColumn<>(I18n.t("queue.statut"));
        // The cell value is the whole row object, so the cell factory can read the status directly
        // from the item.
        colStatut.setCellValueFactory(cell -> new SimpleObjectProperty<>(cell.getValue()));
        colStatut.setPrefWidth(130);
        colStatut.setCellFactory(col -> new TableCell<>()
        {
            @Override
            protected void updateItem(ModeleFileAttente item, boolean vide)
            {
                super.updateItem(item, vide);
                // Empty or reused rows must clear their graphic. Otherwise the badge of a row that
                // scrolled away stays visible.
                setGraphic(vide || item == null ? null : Ui.badge(libelleStatut(item.getStatut()), item.getStatut()));
            }
        });

        TableColumn<ModeleFileAttente, ModeleFileAttente> colChangement = new TableColumn<>(I18n.t("queue.changerStatut"));
        colChangement.setCellValueFactory(cell -> new SimpleObjectProperty<>(cell.getValue()));
        colChangement.setPrefWidth(180);
        colChangement.setCellFactory(col -> new TableCell<>()
        {
            @Override
            protected void updateItem(ModeleFileAttente item, boolean vide)
            {
                super.updateItem(item, vide);
                if(vide || item == null)
                {
                    setGraphic(null);
                    return;
                }

                // A fresh combo is built on every updateItem call. Items are the STATUTS pairs,
                // and the converter shows the translated key at index 1. fromString is not reached
                // while the box stays non-editable.
                ComboBox<String[]> box = new ComboBox<>();
                box.getItems().addAll(STATUTS);
                box.setConverter(new StringConverter<>()
                {
                    @Override public String toString(String[] o) { return o == null ? "" : I18n.t(o[1]); }
                    @Override public String[] fromString(String s) { return null; }
                });
                // Preselects the pair whose code matches the row's current status. If the status
                // is not in STATUTS, the box is left empty.
                for(String[] statut : STATUTS)
                {
                    if(statut[0].equals(item.getStatut()))
                        box.setValue(statut);
                }
                // The handler is attached after setValue, so the preselection does not fire a
                // request.
                box.setOnAction(e ->
                {
                    String[] choix = box.getValue();
                    // Posts only a real change. For example, picking "termine" on an "en_cours"
                    // row calls changerStatut, but picking "en_cours" again does nothing.
                    if(choix != null && !choix[0].equals(item.getStatut()))
                        changerStatut(item, choix[0]);
                });
                setGraphic(box);
            }
        });

        tableFile.getColumns().add(colNumero);
        tableFile.getColumns().add(colPatient);
        tableFile.getColumns().add(colMotif);
        tableFile.getColumns().add(colStatut);
        tableFile.getColumns().add(colChangement);
        tableFile.setColumnResizePolicy(TableView.CONSTRAINED_RESIZE_POLICY);
        tableFile.setPlaceholder(new Label(I18n.t("queue.vide")));
    }

    /**
     * Each call starts its own thread, so overlapping reloads can finish in any order, and the
     * last one to run its runLater block wins.
     */
    private void charger()
    {
        new Thread(() ->
        {
            try
            {
                JSONObject response = NetworkApi.httpGet("/api/v1/medecin/file-attente");
                // A null response ends the load with no message, and the table keeps its previous
                // rows.
                if(response == null)
                    return;
                // Any status other than 200, including other 2xx codes, is treated as an error.
                // The server's message is shown, or a generic fallback if it has none.
                if(response.optInt("http_status") != 200)
                {
                    String message = response.optString("message", I18n.t("commun.erreurServeur"));
                    Platform.runLater(() -> Ui.erreur(message));
                    return;
                }

                JSONObject data = response.optJSONObject("data");
                List<ModeleFileAttente> items = new ArrayList<>();
                // A missing data object yields an empty date, prochain number 1 and an empty item
                // list.
                String date = data != null ? data.optString("date", "") : "";
                int prochain = data != null ? data.optInt("prochain_numero", 1) : 1;
                if(data != null)
                {
                    JSONArray tableau = data.optJSONArray("items");
                    if(tableau != null)
                    {
                        for(int i = 0; i < tableau.length(); i++)
                            items.add(ModeleFileAttente.fromJson(tableau.getJSONObject(i)));
                    }
                }

                // All field and control writes happen here on the JavaFX thread, including
                // dateJour, which the action methods read.
                Platform.runLater(() ->
                {
                    dateJour = date;
                    lblDateJour.setText(I18n.t("queue.fileDuJour") + " : " + date);
                    lblProchain.setText(I18n.t("queue.prochainNumero") + " : " + prochain);
                    tableFile.setItems(FXCollections.observableArrayList(items));
                });
            }
            catch(Exception ex)
            {
                // Any exception, whether from transport, parsing or model building, produces the
                // same network-error message.
                Platform.runLater(() -> Ui.erreur(I18n.t("commun.erreurReseau")));
            }
        }).start();
    }

    //#endregion

    //#region ----- Actions -----

    @FXML
    private void appelerProchain()
    {
        new Thread(() ->
        {
            try
            {
                // Sends the date of the last loaded queue, so the server works on the same day the
                // screen shows.
                JSONObject body = Json.put(new JSONObject(), "date", dateJour);
                JSONObject response = NetworkApi.httpPost(body, "/api/v1/medecin/file-attente/prochain");
                // Only statuses of 400 or above are reported. When the server gives no message,
                // the fallback says nobody is waiting.
                if(response != null && response.optInt("http_status") >= 400)
                {
                    String message = response.optString("message", I18n.t("queue.aucunEnAttente"));
                    Platform.runLater(() -> Ui.erreur(message));
                }
            }
            catch(Exception ex)
            {
                Platform.runLater(() -> Ui.erreur(I18n.t("commun.erreurReseau")));
            }
            // The reload runs whether the call succeeded or failed, so the table and next number
            // reflect what the server now holds.
            charger();
        }).start();
    }

    private void changerStatut(ModeleFileAttente item, String nouveauStatut)
    {
        new Thread(() ->
        {
            try
            {
                JSONObject body = Json.put(new JSONObject(), "statut", nouveauStatut);
                // The target route is built from the row's id by ExternalRoute, and the body
                // carries only the new status code.
                JSONObject response = NetworkApi.httpPost(body, ExternalRoute.fileAttenteStatut(item.getId()));
                if(response != null && response.optInt("http_status") >= 400)
                {
                    String message = response.optString("message", I18n.t("commun.erreurServeur"));
                    Platform.runLater(() -> Ui.erreur(message));
                }
            }
            catch(Exception ex)
            {
                Platform.runLater(() -> Ui.erreur(I18n.t("commun.erreurReseau")));
            }
            // After a rejected change, this reload also puts the combo back to the status the
            // server still has.
            charger();
        }).start();
    }

    @FXML
    private void ajouter()
    {
        // Disabling the button stops a second click from starting parallel fetches while the lists
        // load.
        btnAjouter.setDisable(true);
        new Thread(() ->
        {
            // Both lists are fetched one after the other on the same worker. A failed fetch gives
            // an empty list, so the dialog still opens, just with fewer choices.
            List<ModelePatient> patients = chargerListe("/api/v1/medecin/patients", true);
            List<ModelePatientLibre> libres = chargerLibres();
            Platform.runLater(() ->
            {
                // The button is re-enabled before the dialog opens, because the dialog's
                // showAndWait blocks until it is closed.
                btnAjouter.setDisable(false);
                ouvrirFormulaireAjout(patients, libres);
            });
        }).start();
    }

    /**
     * Runs on the JavaFX thread. The request is built from the dialog's controls after it closes,
     * and then sent on a worker.
     */
    private void ouvrirFormulaireAjout(List<ModelePatient> patients, List<ModelePatientLibre> libres)
    {
        GridPane grille = new GridPane();
        grille.setHgap(12);
        grille.setVgap(10);
        grille.setPadding(new Insets(4));

        ComboBox<String> typeBox = new ComboBox<>();
        typeBox.getItems().addAll(I18n.t("queue.patientAutorise"), I18n.t("queue.patientLibre"));
        // Index 0 is the authorised-patient entry, so patientBox is the visible choice when the
        // dialog opens.
        typeBox.getSelectionModel().selectFirst();

        ComboBox<ModelePatient> patientBox = new ComboBox<>();
        patientBox.getItems().addAll(patients);
        patientBox.setConverter(new StringConverter<>()
        {
            @Override public String toString(ModelePatient o) { return o == null ? "" : o.getNomComplet() + " (" + o.getTelephone() + ")"; }
            @Override public ModelePatient fromString(String s) { return null; }
        });
        patientBox.setMaxWidth(Double.MAX_VALUE);

        ComboBox<ModelePatientLibre> libreBox = new ComboBox<>();
        libreBox.getItems().addAll(libres);
        libreBox.setConverter(new StringConverter<>()
        {
            @Override public String toString(ModelePatientLibre o) { return o == null ? "" : o.getNomComplet(); }
            @Override public ModelePatientLibre fromString(String s) { return null; }
        });
        libreBox.setMaxWidth(Double.MAX_VALUE);

        // Basculement entre patient autorisé et patient libre (un seul combo visible à la fois).
        libreBox.setVisible(false);
        // Unmanaged as well as hidden, so the invisible combo takes no layout space in the grid
        // cell it shares with patientBox.
        libreBox.setManaged(false);
        typeBox.setOnAction(e ->
        {
            // Index 1 is the second entry added above, the free patient. The order of the two
            // addAll arguments must stay in step with this test and with the one after the dialog.
            boolean libre = typeBox.getSelectionModel().getSelectedIndex() == 1;
            libreBox.setVisible(libre);
            libreBox.setManaged(libre);
            patientBox.setVisible(!libre);
            patientBox.setManaged(!libre);
        });

        TextField motifField = new TextField();

        grille.add(new Label(I18n.t("queue.typePatient")), 0, 0);
        grille.add(typeBox, 1, 0);
        grille.add(new Label(I18n.t("queue.patient")), 0, 1);
        grille.add(patientBox, 1, 1);
        grille.add(libreBox, 1, 1);
        grille.add(new Label(I18n.t("queue.motif")), 0, 2);
        grille.add(motifField, 1, 2);

        Optional<ButtonType> reponse = Ui.formulaire(I18n.t("queue.ajouterTitre"), grille).showAndWait();
        // A cancel, a close, or any button other than OK discards the form without sending
        // anything.
        if(reponse.isEmpty() || reponse.get() != ButtonType.OK)
            return;

        JSONObject body = new JSONObject();
        Json.put(body, "date", dateJour);
        // A blank or whitespace-only reason is sent as JSON null. Anything else is sent trimmed,
        // so "  fièvre " becomes "fièvre".
        Json.put(body, "motif", motifField.getText().trim().isEmpty() ? JSONObject.NULL : motifField.getText().trim());

        // Only the combo matching the chosen type is read, so a selection left in the hidden combo
        // is ignored.
        if(typeBox.getSelectionModel().getSelectedIndex() == 1)
        {
            ModelePatientLibre choisi = libreBox.getValue();
            if(choisi == null)
            {
                // Validation happens after the dialog has closed. An empty selection shows the
                // error, and the user must reopen the form and enter everything again.
                Ui.erreur(I18n.t("queue.selectionnerPatient"));
                return;
            }
            // The free patient's id is sent twice: once under its own key and once as the generic
            // concerned-patient id, with type "libre".
            Json.put(body, "patient_libre_id", choisi.getId());
            Json.put(body, "patient_concerne_id", choisi.getId());
            Json.put(body, "patient_concerne_type", "libre");
        }
        else
        {
            ModelePatient choisi = patientBox.getValue();
            if(choisi == null)
            {
                Ui.erreur(I18n.t("queue.selectionnerPatient"));
                return;
            }
            // Mirrors the free-patient branch: the id is sent as patient_id and as the
            // concerned-patient id, with type "patient".
            Json.put(body, "patient_id", choisi.getId());
            Json.put(body, "patient_concerne_id", choisi.getId());
            Json.put(body, "patient_concerne_type", "patient");
        }

        new Thread(() ->
        {
            try
            {
                JSONObject response = NetworkApi.httpPost(body, "/api/v1/medecin/file-attente");
                if(response != null && response.optInt("http_status") >= 400)
                {
                    String message = response.optString("message", I18n.t("commun.erreurServeur"));
                    Platform.runLater(() -> Ui.erreur(message));
                }
            }
            catch(Exception ex)
            {
                Platform.runLater(() -> Ui.erreur(I18n.t("commun.erreurReseau")));
            }
            // Reloads after the post whatever its outcome, so a new entry appears with its
            // server-assigned number.
            charger();
        }).start();
    }

    //#endregion

    //#region ----- Réseau -----

    private List<ModelePatient> chargerListe(String endPoint, boolean ignoreData)
    {
        // Called from a worker thread, so the error paths below use runLater. The caller always
        // gets a list, empty on any failure.
        List<ModelePatient> liste = new ArrayList<>();
        try
        {
            // Unlike the queue load, this reads data as a top-level array, not as an object
            // holding items.
            JSONObject response = NetworkApi.httpGetToutesPages(endPoint);
            if(response != null && response.optInt("http_status") == 200)
            {
                JSONArray tableau = response.optJSONArray("data");
                if(tableau != null)
                {
                    for(int i = 0; i < tableau.length(); i++)
                        liste.add(ModelePatient.fromJson(tableau.getJSONObject(i)));
                }
            }
            else if(response != null)
            {
                String message = response.optString("message", I18n.t("commun.erreurServeur"));
                Platform.runLater(() -> Ui.erreur(message));
            }
        }
        catch(Exception ex)
        {
            Platform.runLater(() -> Ui.erreur(I18n.t("commun.erreurReseau")));
        }
        return liste;
    }

    private List<ModelePatientLibre> chargerLibres()
    {
        // Same contract as chargerListe: never returns null, and errors are shown on the JavaFX
        // thread.
        List<ModelePatientLibre> liste = new ArrayList<>();
        try
        {
            JSONObject response = NetworkApi.httpGet("/api/v1/medecin/get-patients-libres");
            if(response != null && response.optInt("http_status") == 200)
            {
                JSONArray tableau = response.optJSONArray("data");
                if(tableau == null && response.opt("data") instanceof JSONArray)
                    tableau = response.getJSONArray("data");
                if(tableau != null)
                {
                    for(int i = 0; i < tableau.length(); i++)
                        liste.add(ModelePatientLibre.fromJson(tableau.getJSONObject(i)));
                }
            }
            else if(response != null)
            {
                String message = response.optString("message", I18n.t("commun.erreurServeur"));
                Platform.runLater(() -> Ui.erreur(message));
            }
        }
        catch(Exception ex)
        {
            Platform.runLater(() -> Ui.erreur(I18n.t("commun.erreurReseau")));
        }
        return liste;
    }

    //#endregion

    //#region ----- Statuts -----

    private static final String[][] STATUTS = {
        {"en_attente", "queue.enAttente"},
        {"en_cours",   "queue.enCours"},
        {"termine",    "queue.termine"},
        {"annule",     "queue.annule"},
        {"absent",     "queue.absent"}
    };

    /**
     * Translates a status code through STATUTS. For example, "absent" gives
     * I18n.t("queue.absent"), while an unknown code such as "reporte" is returned unchanged as its
     * own label.
     */
    private static String libelleStatut(String statut)
    {
        for(String[] s : STATUTS)
        {
            if(s[0].equals(statut))
                return I18n.t(s[1]);
        }
        return statut;
    }

    //#endregion
}
