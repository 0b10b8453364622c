/*
 * Manages the establishment's analysis types: a five-column table filled page by page from the
 * server, a search box, an add/edit dialog and deletion. charger reads pageCourante and recherche,
 * fetches on a worker thread and applies the result on the JavaFX thread. The dernierChargement
 * counter makes sure only the newest response is shown. ouvrirFormulaire validates the form on the
 * UI thread and builds a JSON body that depends on the chosen mode. It then posts to the create or
 * modify route, and like supprimer it always reloads the current page afterwards.
 */
package alriren.etablissement.Analyses;

import alriren.Helpers.I18n;
import alriren.Helpers.Json;
import alriren.Helpers.NetworkApi;
import alriren.Helpers.Ui;
import alriren.Models.ModeleAnalyseEtab;
import alriren.Routage.ExternalRouteEtab;

import java.net.URL;
import java.util.ArrayList;
import java.util.ResourceBundle;

import javafx.application.Platform;
import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.collections.FXCollections;
import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.geometry.Insets;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.Dialog;
import javafx.scene.control.Label;
import javafx.scene.control.TableCell;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.control.TextField;
import javafx.scene.layout.GridPane;
import javafx.util.Callback;
import javafx.util.StringConverter;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * CRUD des types d'analyses de l'établissement -- table paginée + recherche.
 * 2 modes de saisie de la plage de valeurs selon "mode_valeur" choisi :
 *
 *   - "binaire" : une COMBOBOX pour la NATURE du résultat (positif/négatif,
 *     normal/anormal) -- c'est ce qui détermine valeurs_possibles envoyé au
 *     serveur, pas un choix libre.
 *   - "intervalle" : 2 champs texte min/max libres.
 *
 * Les boutons "Modifier"/"Supprimer" sont câblés via la colonne Actions.
 */
public class FXMLAnalysesController implements Initializable {

  @FXML
  private Label lblSousTitre;
  @FXML
  private Button btnAjouter;
  @FXML
  private TextField champRecherche;
  @FXML
  private Button btnRechercher;
  @FXML
  private TableView<ModeleAnalyseEtab> tableAnalyses;
  @FXML
  private Button btnPrecedent,
    btnSuivant;
  @FXML
  private Label lblPage;

  /**
   * 1-based page number sent to the server; it is clamped to dernierePage when a response reports
   * fewer pages.
   */
  private int pageCourante = 1;
  /**
   * Copied from meta.last_page of the last applied response; it bounds the "next" button and
   * pageSuivante.
   */
  private int dernierePage = 1;
  /**
   * Trimmed search text; empty means no search parameter is added to the request.
   */
  private String recherche = "";
  /**
   * Incremented by every charger call so that older responses can recognise themselves as stale
   * and be dropped.
   */
  private int dernierChargement;

  @Override
  public void initialize(URL url, ResourceBundle rb) {
    lblSousTitre.setText(I18n.t("analysesEtab.sousTitre"));
    btnAjouter.setText("+ " + I18n.t("commun.ajouter"));
    champRecherche.setPromptText(I18n.t("consultations.rechercherAnalyse"));
    btnRechercher.setText(I18n.t("commun.rechercher"));
    // Columns must exist before charger fills the items.
    construireColonnes();
    charger();
  }

  private void construireColonnes() {
    TableColumn<ModeleAnalyseEtab, String> tdesignation = new TableColumn<ModeleAnalyseEtab, String>(
      I18n.t("servicesEtab.designation")
    );
    tdesignation.setCellValueFactory(
      new Callback<TableColumn.CellDataFeatures<ModeleAnalyseEtab, String>, javafx.beans.value.ObservableValue<String>>() {
        public javafx.beans.value.ObservableValue<String> call(
          TableColumn.CellDataFeatures<ModeleAnalyseEtab, String> p
        ) {
          return new SimpleStringProperty(p.getValue().getDesignation());
        }
      }
    );
    tdesignation.setPrefWidth(240);

    // The cell value is the whole row, and the cell formats the price itself. For example, 1500.0
    // shows as "1500 DZD" and 12.5 as "12.5 DZD".
    TableColumn<ModeleAnalyseEtab, ModeleAnalyseEtab> tprix = new TableColumn<ModeleAnalyseEtab, ModeleAnalyseEtab>(
      I18n.t("analysesEtab.prix")
    );
    tprix.setCellValueFactory(
      new Callback<TableColumn.CellDataFeatures<ModeleAnalyseEtab, ModeleAnalyseEtab>, javafx.beans.value.ObservableValue<ModeleAnalyseEtab>>() {
        public javafx.beans.value.ObservableValue<ModeleAnalyseEtab> call(
          TableColumn.CellDataFeatures<ModeleAnalyseEtab, ModeleAnalyseEtab> p
        ) {
          return new SimpleObjectProperty<ModeleAnalyseEtab>(p.getValue());
        }
      }
    );
    tprix.setPrefWidth(100);
    tprix.setCellFactory(
      new Callback<TableColumn<ModeleAnalyseEtab, ModeleAnalyseEtab>, TableCell<ModeleAnalyseEtab, ModeleAnalyseEtab>>() {
        public TableCell<ModeleAnalyseEtab, ModeleAnalyseEtab> call(
          TableColumn<ModeleAnalyseEtab, ModeleAnalyseEtab> col
        ) {
          return new TableCell<ModeleAnalyseEtab, ModeleAnalyseEtab>() {
            protected void updateItem(ModeleAnalyseEtab a, boolean empty) {
              super.updateItem(a, empty);
              setText(empty || a == null ? null : montant(a.getPrix()) + " DZD");
            }
          };
        }
      }
    );

    TableColumn<ModeleAnalyseEtab, ModeleAnalyseEtab> tmode = new TableColumn<ModeleAnalyseEtab, ModeleAnalyseEtab>(
      I18n.t("analysesEtab.mode")
    );
    tmode.setCellValueFactory(
      new Callback<TableColumn.CellDataFeatures<ModeleAnalyseEtab, ModeleAnalyseEtab>, javafx.beans.value.ObservableValue<ModeleAnalyseEtab>>() {
        public javafx.beans.value.ObservableValue<ModeleAnalyseEtab> call(
          TableColumn.CellDataFeatures<ModeleAnalyseEtab, ModeleAnalyseEtab> p
        ) {
          return new SimpleObjectProperty<ModeleAnalyseEtab>(p.getValue());
        }
      }
    );
    tmode.setPrefWidth(110);
    tmode.setCellFactory(
      new Callback<TableColumn<ModeleAnalyseEtab, ModeleAnalyseEtab>, TableCell<ModeleAnalyseEtab, ModeleAnalyseEtab>>() {
        public TableCell<ModeleAnalyseEtab, ModeleAnalyseEtab> call(
          TableColumn<ModeleAnalyseEtab, ModeleAnalyseEtab> col
        ) {
          return new TableCell<ModeleAnalyseEtab, ModeleAnalyseEtab>() {
            protected void updateItem(ModeleAnalyseEtab a, boolean empty) {
              super.updateItem(a, empty);
              // Cells are reused while scrolling, so an empty cell must drop its previous badge.
              if (empty || a == null) {
                setGraphic(null);
                return;
              }
              // The second argument to Ui.badge differs by mode, so binary and interval rows get
              // different badges.
              setGraphic(
                Ui.badge(
                  a.estBinaire()
                    ? I18n.t("analysesEtab.binaire")
                    : I18n.t("analysesEtab.intervalle"),
                  a.estBinaire() ? "en_cours" : "termine"
                )
              );
            }
          };
        }
      }
    );

    TableColumn<ModeleAnalyseEtab, String> tplage = new TableColumn<ModeleAnalyseEtab, String>(
      I18n.t("analysesEtab.valeurs")
    );
    tplage.setCellValueFactory(
      new Callback<TableColumn.CellDataFeatures<ModeleAnalyseEtab, String>, javafx.beans.value.ObservableValue<String>>() {
        public javafx.beans.value.ObservableValue<String> call(
          TableColumn.CellDataFeatures<ModeleAnalyseEtab, String> p
        ) {
          // Shows the model's getReference text rather than min and max directly.
          return new SimpleStringProperty(p.getValue().getReference());
        }
      }
    );
    tplage.setPrefWidth(150);

    TableColumn<ModeleAnalyseEtab, ModeleAnalyseEtab> taction = new TableColumn<ModeleAnalyseEtab, ModeleAnalyseEtab>(
      I18n.t("commun.actions")
    );
    taction.setCellValueFactory(
      new Callback<TableColumn.CellDataFeatures<ModeleAnalyseEtab, ModeleAnalyseEtab>, javafx.beans.value.ObservableValue<ModeleAnalyseEtab>>() {
        public javafx.beans.value.ObservableValue<ModeleAnalyseEtab> call(
          TableColumn.CellDataFeatures<ModeleAnalyseEtab, ModeleAnalyseEtab> p
        ) {
          return new SimpleObjectProperty<ModeleAnalyseEtab>(p.getValue());
        }
      }
    );
    taction.setPrefWidth(110);
    taction.setCellFactory(
      new Callback<TableColumn<ModeleAnalyseEtab, ModeleAnalyseEtab>, TableCell<ModeleAnalyseEtab, ModeleAnalyseEtab>>() {
        public TableCell<ModeleAnalyseEtab, ModeleAnalyseEtab> call(
          TableColumn<ModeleAnalyseEtab, ModeleAnalyseEtab> col
        ) {
          return new TableCell<ModeleAnalyseEtab, ModeleAnalyseEtab>() {
            protected void updateItem(ModeleAnalyseEtab a, boolean empty) {
              super.updateItem(a, empty);
              // Clearing the graphic keeps reused empty cells from showing buttons of a row that
              // is no longer there.
              if (empty || a == null) {
                setGraphic(null);
                return;
              }
              // Buttons are rebuilt on each updateItem so their actions capture the row currently
              // displayed in this cell.
              javafx.scene.control.Button bE = Ui.boutonModifier(
                new Runnable() {
                  public void run() {
                    ouvrirFormulaire(a);
                  }
                }
              );
              javafx.scene.control.Button bS = Ui.boutonSupprimer(
                new Runnable() {
                  public void run() {
                    supprimer(a);
                  }
                }
              );
              setGraphic(Ui.groupeActions(bE, bS));
            }
          };
        }
      }
    );

    tableAnalyses.getColumns().add(tdesignation);
    tableAnalyses.getColumns().add(tprix);
    tableAnalyses.getColumns().add(tmode);
    tableAnalyses.getColumns().add(tplage);
    tableAnalyses.getColumns().add(taction);
    // Stretches the columns to fill the table width, so the preferred widths only set their
    // starting sizes.
    tableAnalyses.setColumnResizePolicy(
      TableView.CONSTRAINED_RESIZE_POLICY
    );
    tableAnalyses.setPlaceholder(new Label(I18n.t("commun.aucuneDonnee")));
  }

  private void charger() {
    // Captures this request's sequence number before the thread starts; the runLater block
    // compares it with the counter.
    final int numero = ++dernierChargement;
    new Thread(
      new Runnable() {
        public void run() {
          try {
            // Built on the worker thread from the current field values. For example, page 2 with
            // search "nfs sang" becomes "/api/v1/etablissement/analyses?page=2&search=nfs+sang".
            String endpoint =
              "/api/v1/etablissement/analyses?page=" +
              pageCourante +
              (recherche.isEmpty()
                ? ""
                : "&search=" + encoder(recherche));
            JSONObject body = NetworkApi.httpGet(
              endpoint
            );
            if (body != null && body.optInt("http_status") == 200) {
              JSONArray data = body.optJSONArray("data");
              ArrayList<ModeleAnalyseEtab> liste =
                new ArrayList<ModeleAnalyseEtab>();
              // A response without "data" produces an empty list, and the table then shows its
              // placeholder.
              if (data != null) {
                for (int i = 0; i < data.length(); i++) {
                  liste.add(
                    ModeleAnalyseEtab.fromJson(data.optJSONObject(i))
                  );
                }
              }
              final int last;

              JSONObject meta = body.optJSONObject("meta");
              // Defaults to 1 when meta or last_page is absent, which disables both paging
              // buttons.
              last = meta != null ? meta.optInt("last_page", 1) : 1;
              Platform.runLater(
                new Runnable() {
                  public void run() {
                    // Drops a late answer. If Next is clicked twice quickly, requests 3 and 4 run,
                    // and if request 3 returns after request 4 it is ignored.
                    if (numero != dernierChargement) return;
                    // If a deletion shrinks page 3 of 3 to two pages, the server reports last_page
                    // 2. The page becomes 2 and a new load starts, and this response's rows are
                    // discarded.
                    if (pageCourante > last) { pageCourante = last; charger(); return; }
                    dernierePage = last;
                    tableAnalyses.setItems(
                      FXCollections.observableArrayList(liste)
                    );
                    // Forces every visible cell to rerun updateItem so the badge and action
                    // columns reflect the new rows.
                    tableAnalyses.refresh();
                    lblPage.setText(
                      pageCourante + " / " + dernierePage
                    );
                    btnPrecedent.setDisable(pageCourante <= 1);
                    btnSuivant.setDisable(pageCourante >= dernierePage);
                  }
                }
              );
            } else if (body != null) {
              // With a body but a non-200 status, the server's message is shown, or a generic
              // server error when it has none.
              final String msg = body.optString("message", I18n.t("commun.erreurServeur"));
              Platform.runLater(
                new Runnable() {
                  public void run() {
                    Ui.erreur(msg);
                  }
                }
              );
            }
          } catch (Exception ignored) {
            // Network or parsing failures end up here and show the generic network error on the UI
            // thread.
            Platform.runLater(
              new Runnable() {
                public void run() {
                  Ui.erreur(I18n.t("commun.erreurReseau"));
                }
              }
            );
          }
        }
      }
    ).start();
  }

  @FXML
  private void rechercher() {
    // A null text counts as empty. The page resets to 1 because the new filter changes how many
    // pages exist.
    recherche = champRecherche.getText() == null
      ? ""
      : champRecherche.getText().trim();
    pageCourante = 1;
    charger();
  }

  @FXML
  private void pagePrecedente() {
    // The guard prevents page 0, even though the button is already disabled on page 1.
    if (pageCourante > 1) {
      pageCourante--;
      charger();
    }
  }

  @FXML
  private void pageSuivante() {
    // Uses dernierePage from the last applied response; page changes are only requested while it
    // is larger than the current page.
    if (pageCourante < dernierePage) {
      pageCourante++;
      charger();
    }
  }

  @FXML
  private void ajouter() {
    // Passing null switches the dialog to creation mode and the create route.
    ouvrirFormulaire(null);
  }

  /**
   * Runs on the UI thread and blocks in showAndWait. Validation happens after the dialog closes,
   * and only the network call goes to a worker thread.
   */
  private void ouvrirFormulaire(final ModeleAnalyseEtab existant) {
    GridPane g = new GridPane();
    g.setHgap(12);
    g.setVgap(10);
    g.setPadding(new Insets(10));

    final TextField tfDesignation = new TextField(
      existant == null ? "" : existant.getDesignation()
    );
    // Uses montant so that an existing whole price appears without ".0".
    final TextField tfPrix = new TextField(
      existant == null ? "" : montant(existant.getPrix())
    );

    // Mode de valeur -- détermine quels champs sont affichés ci-dessous (toggle
    // géré plus bas via setVisible).
    final javafx.scene.control.ComboBox<String[]> cbMode =
      new javafx.scene.control.ComboBox<String[]>();
    cbMode.setMaxWidth(Double.MAX_VALUE);
    // Mode items are {code, label} pairs, shown by label at index 1. fromString is never needed
    // because the combo is not editable.
    cbMode.setConverter(new StringConverter<String[]>() {
      public String toString(String[] p) {
        return p == null ? "" : p[1];
      }

      public String[] fromString(String s) {
        return null;
      }
    });
    // Index 0 holds the code that "binaire".equals checks, both for visibility and when building
    // the body.
    final String[] optIntervalle = new String[] {
      "intervalle",
      I18n.t("analysesEtab.intervalle")
    };
    final String[] optBinaire = new String[] {
      "binaire",
      I18n.t("analysesEtab.binaire")
    };
    cbMode.getItems().addAll(optIntervalle, optBinaire);

    // Mode intervalle -- min et max libres
    final TextField tfMin = new TextField(
      existant == null ? "" : existant.getMin()
    );
    final TextField tfMax = new TextField(
      existant == null ? "" : existant.getMax()
    );

    // Mode binaire -- nature du résultat, pas du texte libre
    final javafx.scene.control.ComboBox<String[]> cbValeurs =
      new javafx.scene.control.ComboBox<String[]>();
    cbValeurs.setMaxWidth(Double.MAX_VALUE);
    // Pair items are ordered differently from mode items: {label, first value, second value}, so
    // the label is at index 0.
    cbValeurs.setConverter(new StringConverter<String[]>() {
      public String toString(String[] p) {
        return p == null ? "" : p[0]; // p[0] = étiquette affichée
      }

      public String[] fromString(String s) {
        return null;
      }
    });
    // valeur stockée : les deux valeurs concrètes ["positif","negatif"] etc.,
    // p[0] = libellé, p[1]/p[2] = les 2 valeurs réelles de la paire.
    cbValeurs
      .getItems()
      .add(
        new String[] {
          I18n.t("analysesEtab.pairePositifNegatif"),
          "positif",
          "negatif"
        }
      );
    cbValeurs
      .getItems()
      .add(
        new String[] {
          I18n.t("analysesEtab.paireNormalAnormal"),
          "normal",
          "anormal"
        }
      );
    // Preselecting the first pair keeps getValue non-null when the binary branch reads paire[1]
    // and paire[2].
    cbValeurs.getSelectionModel().selectFirst();

    final Label lblMin = new Label(I18n.t("analysesEtab.min"));
    final Label lblMax = new Label(I18n.t("analysesEtab.max"));
    final Label lblPaire = new Label(I18n.t("analysesEtab.paire"));

    g.add(new Label(I18n.t("servicesEtab.designation")), 0, 0);
    g.add(tfDesignation, 1, 0);
    g.add(new Label(I18n.t("analysesEtab.prix") + " (DZD)"), 0, 1);
    g.add(tfPrix, 1, 1);
    g.add(new Label(I18n.t("analysesEtab.mode")), 0, 2);
    g.add(cbMode, 1, 2);
    g.add(lblMin, 0, 3);
    g.add(tfMin, 1, 3);
    g.add(lblMax, 0, 4);
    g.add(tfMax, 1, 4);
    g.add(lblPaire, 0, 5);
    g.add(cbValeurs, 1, 5);

    // Bascule d'affichage selon le mode sélectionné -- "intervalle" est le
    // mode par défaut.
    final Runnable majAffichageMode = new Runnable() {
      public void run() {
        // setManaged(false) removes hidden rows from the GridPane layout so they leave no empty
        // gap, while setVisible alone would not.
        boolean estBinaire =
          cbMode.getValue() != null &&
          "binaire".equals(cbMode.getValue()[0]);
        lblMin.setVisible(!estBinaire);
        lblMin.setManaged(!estBinaire);
        tfMin.setVisible(!estBinaire);
        tfMin.setManaged(!estBinaire);
        lblMax.setVisible(!estBinaire);
        lblMax.setManaged(!estBinaire);
        tfMax.setVisible(!estBinaire);
        tfMax.setManaged(!estBinaire);
        lblPaire.setVisible(estBinaire);
        lblPaire.setManaged(estBinaire);
        cbValeurs.setVisible(estBinaire);
        cbValeurs.setManaged(estBinaire);
      }
    };
    // Switching the mode afterwards re-runs the toggle so the form follows the user's choice.
    cbMode.setOnAction(
      new EventHandler<ActionEvent>() {
        public void handle(ActionEvent e) {
          majAffichageMode.run();
        }
      }
    );
    // New analyses and non-binary ones start on interval mode.
    cbMode.setValue(
      existant == null
        ? optIntervalle
        : existant.estBinaire()
          ? optBinaire
          : optIntervalle
    );
    // si on édite une analyse binaire, on restaure la bonne paire depuis
    // valeurs_possibles ; sinon la combo reste sur la première paire.
    if (existant != null && existant.estBinaire()) {
      // Index 1 is the normal/anormal pair; any other binary analysis keeps the positif/negatif
      // pair preselected.
      if (existant.getValeursPossibles().contains("normal")) cbValeurs.getSelectionModel().select(1);
    }
    // Called explicitly so the initial visibility matches the preset mode without relying on the
    // combo's event.
    majAffichageMode.run();

    Dialog<ButtonType> dlg = Ui.formulaire(
      existant == null
        ? I18n.t("analysesEtab.ajouterTitre")
        : I18n.t("analysesEtab.modifierTitre"),
      g
    );
    // Closing the dialog in any way other than OK discards the form without sending anything.
    java.util.Optional<ButtonType> resultat = dlg.showAndWait();
    if (
      !resultat.isPresent() || resultat.get() != ButtonType.OK
    ) return;

    final String designation = tfDesignation.getText().trim();
    final double prix;
    try {
      // Double.parseDouble accepts "1500" or "12.5" but rejects "12,5" or an empty field, which
      // leads to the invalid-input error.
      prix = Double.parseDouble(tfPrix.getText().trim());
    } catch (NumberFormatException e) {
      Ui.erreur(I18n.t("analysesEtab.saisieInvalide"));
      return;
    }
    final boolean estBinaire =
      cbMode.getValue() != null &&
      "binaire".equals(cbMode.getValue()[0]);
    final String pMin = tfMin.getText().trim();
    final String pMax = tfMax.getText().trim();
    // Min and max are required only in interval mode and are sent as entered, with no numeric
    // check. Binary mode needs no text because the pair comes from the combo.
    if (
      designation.isEmpty() ||
      prix < 0 ||
      cbMode.getValue() == null ||
      (!estBinaire && (pMin.isEmpty() || pMax.isEmpty()))
    ) {
      Ui.erreur(I18n.t("analysesEtab.saisieInvalide"));
      return;
    }

    // A positif/negatif binary analysis yields {"designation":…, "prix":…,
    // "mode_valeur":"binaire", "valeurs_possibles":["positif","negatif"]}. An interval analysis
    // carries "min" and "max" instead.
    final JSONObject body = new JSONObject();
    Json.put(body, "designation", designation);
    Json.put(body, "prix", prix);
    Json.put(body, "mode_valeur", estBinaire ? "binaire" : "intervalle");
    if (estBinaire) {
      String[] paire = cbValeurs.getValue();
      JSONArray valeurs = new JSONArray();
      valeurs.put(paire[1]);
      valeurs.put(paire[2]);
      Json.put(body, "valeurs_possibles", valeurs);
    } else {
      Json.put(body, "min", pMin);
      Json.put(body, "max", pMax);
    }

    new Thread(
      new Runnable() {
        public void run() {
          try {
            // The same body goes to the create route for a new analysis or to analyseModifier with
            // the existing id.
            JSONObject resp =
              NetworkApi.httpPost(
                body,
                existant == null
                  ? "/api/v1/etablissement/analyses"
                  : ExternalRouteEtab.analyseModifier(
                    existant.getId()
                  )
              );
            // Only statuses of 400 or more are reported; a null response shows nothing.
            if (resp != null && resp.optInt("http_status") >= 400) {
              final String msg = resp.optString("message", I18n.t("commun.erreurServeur"));
              Platform.runLater(
                new Runnable() {
                  public void run() {
                    Ui.erreur(msg);
                  }
                }
              );
            }
          } catch (Exception ignored) {
            Platform.runLater(
              new Runnable() {
                public void run() {
                  Ui.erreur(I18n.t("commun.erreurReseau"));
                }
              }
            );
          }
          // Reloads after success and failure alike, queued behind any error message already
          // posted.
          Platform.runLater(FXMLAnalysesController.this::charger);
        }
      }
    ).start();
  }

  private void supprimer(final ModeleAnalyseEtab a) {
    // The designation is appended so the user can see which row will be deleted.
    if (
      !Ui.confirmer(
        I18n.t("commun.confirmerSuppression") + "\n" + a.getDesignation()
      )
    ) return;
    new Thread(
      new Runnable() {
        public void run() {
          try {
            // Deletion is a POST with an empty JSON body to the row's delete route.
            JSONObject resp =
              NetworkApi.httpPost(
                new JSONObject(),
                ExternalRouteEtab.analyseSupprimer(a.getId())
              );
            if (resp != null && resp.optInt("http_status") >= 400) {
              final String msg = resp.optString("message", I18n.t("commun.erreurServeur"));
              Platform.runLater(
                new Runnable() {
                  public void run() {
                    Ui.erreur(msg);
                  }
                }
              );
            }
          } catch (Exception ignored) {
            Platform.runLater(
              new Runnable() {
                public void run() {
                  Ui.erreur(I18n.t("commun.erreurReseau"));
                }
              }
            );
          }
          // Reloading afterwards lets charger clamp the page if the deleted row emptied the last
          // page.
          Platform.runLater(FXMLAnalysesController.this::charger);
        }
      }
    ).start();
  }

  /**
   * Whole values lose their decimal part: 1500.0 gives "1500" and 12.5 stays "12.5".
   */
  private static String montant(double v) {
    return v == Math.floor(v) ? String.valueOf((long) v) : String.valueOf(v);
  }

  private static String encoder(String s) {
    try {
      // Form encoding turns spaces into "+" and accented letters into UTF-8 percent escapes. If
      // the encoding is unavailable, the raw text is returned.
      return java.net.URLEncoder.encode(s, "UTF-8");
    } catch (java.io.UnsupportedEncodingException e) {
      return s;
    }
  }
}
