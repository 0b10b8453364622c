/*
 * Shows the establishment's rooms in a paged, searchable table and lets the user add, edit or
 * delete rooms through the REST API. Each network call runs on a new background thread and hands
 * its results or error messages back to the JavaFX thread with Platform.runLater. The fields
 * pageCourante, dernierePage and recherche hold the query state that charger reads to build its
 * URL. The search and paging handlers change these fields and then call charger. The add, edit and
 * delete paths call charger again once their request ends, so the table follows the server.
 */
package alriren.etablissement.Chambres;

import alriren.Helpers.I18n;
import alriren.Helpers.Json;
import alriren.Helpers.NetworkApi;
import alriren.Helpers.Ui;
import alriren.Models.ModeleChambre;
import alriren.Routage.ExternalRouteEtab;

import java.io.UnsupportedEncodingException;
import java.net.URL;
import java.net.URLEncoder;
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
import javafx.scene.control.Dialog;
import javafx.scene.control.Label;
import javafx.scene.control.TableCell;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.control.TextField;
import javafx.scene.layout.GridPane;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Gestion des chambres de l'établissement : liste
 * paginée avec recherche, ajout, modification et suppression. Le statut
 * d'occupation (chambre complète / lits disponibles) est présenté via un
 * badge.
 */
public class FXMLChambresController implements Initializable
{

	// ========== FXML ==========
	@FXML private Label lblSousTitre;
	@FXML private Button btnAjouter;

	@FXML private TextField champRecherche;
	@FXML private Button btnRechercher;

	@FXML private TableView<ModeleChambre> tableChambres;

	@FXML private Button btnPrecedent;
	@FXML private Button btnSuivant;
	@FXML private Label lblPage;

	// ========== Etat ==========
	private int pageCourante = 1;
	/**
	 * Last page reported by the server's meta.last_page. It starts at 1, so the next-page handler
	 * does nothing before the first load.
	 */
	private int dernierePage = 1;
	/**
	 * Trimmed search text; while it is empty, no search parameter is sent.
	 */
	private String recherche = "";
	/**
	 * Counts the loads started. Each charger call takes the next number, and its result is applied
	 * only if no newer load began in the meantime.
	 */
	private int dernierChargement;


	// =====================================================================
	// INITIALISATION
	// =====================================================================
	@Override
	public void initialize(URL url, ResourceBundle rb)
	{
		lblSousTitre.setText(I18n.t("chambresEtab.sousTitre"));
		btnAjouter.setText("+ " + I18n.t("commun.ajouter"));
		champRecherche.setPromptText(I18n.t("commun.rechercher"));
		btnRechercher.setText(I18n.t("commun.rechercher"));

		construireColonnes();
		// First load asks for page 1 with no search filter, the fields' starting values.
		charger();
	}

	/** Colonnes : désignation, lits (dispo/total), prix, statut (badge), actions. */
	@SuppressWarnings("unchecked")
	private void construireColonnes()
	{
		TableColumn<ModeleChambre, String> colDesignation = new TableColumn<>(I18n.t("servicesEtab.designation"));
		colDesignation.setCellValueFactory(c -> new SimpleStringProperty(c.getValue().getDesignation()));
		colDesignation.setPrefWidth(200);

		TableColumn<ModeleChambre, String> colLits = new TableColumn<>(I18n.t("chambresEtab.litsDisponibles"));
		// Shows available over total beds; for example, 2 free beds in a room of 4 gives "2 / 4".
		colLits.setCellValueFactory(c -> new SimpleStringProperty(
			c.getValue().getLitsDisponibles() + " / " + c.getValue().getNbrLits()));
		colLits.setPrefWidth(130);

		TableColumn<ModeleChambre, ModeleChambre> colPrix = new TableColumn<>(I18n.t("chambresEtab.prixNuitee"));
		// The cell value is the whole row object, so the custom cell factory below can format the
		// price itself.
		colPrix.setCellValueFactory(c -> new SimpleObjectProperty<>(c.getValue()));
		colPrix.setPrefWidth(120);
		colPrix.setCellFactory(col -> new TableCell<ModeleChambre, ModeleChambre>()
		{
			@Override protected void updateItem(ModeleChambre ch, boolean vide)
			{
				super.updateItem(ch, vide);
				// montant drops the decimal part of whole amounts, so 3500.0 shows as "3500 DZD"
				// while 3500.5 stays "3500.5 DZD".
				setText((vide || ch == null) ? null : montant(ch.getPrixNuitee()) + " DZD");
			}
		});

		TableColumn<ModeleChambre, ModeleChambre> colStatut = new TableColumn<>(I18n.t("chambresEtab.statut"));
		colStatut.setCellValueFactory(c -> new SimpleObjectProperty<>(c.getValue()));
		colStatut.setPrefWidth(120);
		colStatut.setCellFactory(col -> new TableCell<ModeleChambre, ModeleChambre>()
		{
			@Override protected void updateItem(ModeleChambre ch, boolean vide)
			{
				super.updateItem(ch, vide);
				// A row with an empty status gets no badge at all, whatever its bed count.
				if (vide || ch == null || ch.getStatut().isEmpty()) { setGraphic(null); return; }
				// A room with zero or fewer free beds counts as full and gets the "impaye" badge
				// style; any free bed gives "paye".
				boolean complet = ch.getLitsDisponibles() <= 0;
				setGraphic(Ui.badge(ch.getStatut(), complet ? "impaye" : "paye"));
			}
		});

		TableColumn<ModeleChambre, ModeleChambre> colActions = new TableColumn<>(I18n.t("commun.actions"));
		colActions.setCellValueFactory(c -> new SimpleObjectProperty<>(c.getValue()));
		colActions.setPrefWidth(110);
		colActions.setCellFactory(col -> new TableCell<ModeleChambre, ModeleChambre>()
		{
			@Override protected void updateItem(ModeleChambre ch, boolean vide)
			{
				super.updateItem(ch, vide);
				if (vide || ch == null) { setGraphic(null); return; }
				// Each button's callback captures this row's room, so edit and delete act on the
				// room shown in that row.
				setGraphic(Ui.groupeActions(
					Ui.boutonModifier(() -> ouvrirFormulaire(ch)),
					Ui.boutonSupprimer(() -> supprimer(ch))));
			}
		});

		tableChambres.getColumns().addAll(colDesignation, colLits, colPrix, colStatut, colActions);
		tableChambres.setColumnResizePolicy(TableView.CONSTRAINED_RESIZE_POLICY);
		tableChambres.setPlaceholder(new Label(I18n.t("commun.aucuneDonnee")));
	}


	// =====================================================================
	// CHARGEMENT
	// =====================================================================
	private void charger()
	{
		// The number is taken on the UI thread before the worker starts. This lets the runLater
		// check below tell whether a newer load has replaced this one.
		int numero = ++dernierChargement;
		new Thread(() -> {
			try
			{
				String url = "/api/v1/etablissement/chambres" + "?page=" + pageCourante
					+ (recherche.isEmpty() ? "" : "&search=" + encoder(recherche));
				JSONObject rep = NetworkApi.httpGet(url);
				// A null reply ends the load without any message and leaves the table unchanged.
				if (rep == null) return;
				if (rep.optInt("http_status") != 200)
				{
					String message = rep.optString("message", I18n.t("commun.erreurServeur"));
					Platform.runLater(() -> Ui.erreur(message));
					return;
				}

				JSONArray tableau = rep.optJSONArray("data");
				List<ModeleChambre> liste = new ArrayList<>();
				if (tableau != null)
					for (int i = 0; i < tableau.length(); i++) liste.add(ModeleChambre.fromJson(tableau.optJSONObject(i)));
				JSONObject meta = rep.optJSONObject("meta");
				// When meta or last_page is absent, the result is treated as a single page.
				int last = (meta != null) ? meta.optInt("last_page", 1) : 1;

				Platform.runLater(() -> {
					// A newer request started after this one, so this result is dropped and the
					// newer one decides what is shown.
					if (numero != dernierChargement) return;
					// If the current page lies past the last one, the page is clamped and the load
					// runs again without showing this result. For example, page 5 when only 4
					// pages remain after a deletion reloads page 4.
					if (pageCourante > last) { pageCourante = last; charger(); return; }
					dernierePage = last;
					tableChambres.setItems(FXCollections.observableArrayList(liste));
					tableChambres.refresh();
					lblPage.setText(pageCourante + " / " + dernierePage);
					// The paging buttons are disabled at each bound, matching the checks in
					// pagePrecedente and pageSuivante.
					btnPrecedent.setDisable(pageCourante <= 1);
					btnSuivant.setDisable(pageCourante >= dernierePage);
				});
			}
			catch (Exception e)
			{
				Platform.runLater(() -> Ui.erreur(I18n.t("commun.erreurReseau")));
			}
		}).start();
	}

	@FXML private void rechercher()
	{
		// A null text counts as no search. The page goes back to 1 because the number of matches,
		// and so the number of pages, can change.
		recherche = champRecherche.getText() == null ? "" : champRecherche.getText().trim();
		pageCourante = 1;
		charger();
	}

	/**
	 * Both bounds checks keep pageCourante between 1 and dernierePage.
	 */
	@FXML private void pagePrecedente() { if (pageCourante > 1) { pageCourante--; charger(); } }
	@FXML private void pageSuivante() { if (pageCourante < dernierePage) { pageCourante++; charger(); } }


	// =====================================================================
	// AJOUT / MODIFICATION
	// =====================================================================
	@FXML private void ajouter()
	{
		ouvrirFormulaire(null);
	}

	/** Formulaire d'ajout (chambre == null) ou de modification. */
	private void ouvrirFormulaire(ModeleChambre chambre)
	{
		GridPane grille = new GridPane();
		grille.setHgap(12); grille.setVgap(10); grille.setPadding(new Insets(10));

		// For an edit, the fields start with the room's current values, the price formatted as in
		// the table; for an add, they start empty.
		TextField champDesignation = new TextField(chambre == null ? "" : chambre.getDesignation());
		TextField champLits = new TextField(chambre == null ? "" : String.valueOf(chambre.getNbrLits()));
		TextField champPrix = new TextField(chambre == null ? "" : montant(chambre.getPrixNuitee()));

		grille.add(new Label(I18n.t("servicesEtab.designation")), 0, 0); grille.add(champDesignation, 1, 0);
		grille.add(new Label(I18n.t("chambresEtab.nbrLits")), 0, 1); grille.add(champLits, 1, 1);
		grille.add(new Label(I18n.t("chambresEtab.prixNuitee") + " (DZD)"), 0, 2); grille.add(champPrix, 1, 2);

		Dialog<ButtonType> form = Ui.formulaire(
			(chambre == null) ? I18n.t("chambresEtab.ajouterTitre") : I18n.t("chambresEtab.modifierTitre"), grille);

		Optional<ButtonType> res = form.showAndWait();
		// Closing or cancelling the dialog returns without sending any request.
		if (res.isEmpty() || res.get() != ButtonType.OK) return;

		String designation = champDesignation.getText().trim();
		int nbrLits;
		double prix;
		// A blank or non-numeric bed count or price, such as "2,5", throws NumberFormatException
		// and shows the invalid-input error.
		try { nbrLits = Integer.parseInt(champLits.getText().trim()); prix = Double.parseDouble(champPrix.getText().trim()); }
		catch (NumberFormatException e) { Ui.erreur(I18n.t("chambresEtab.saisieInvalide")); return; }
		// Input is accepted only with a non-empty name, at least one bed and a price of zero or
		// more.
		if (designation.isEmpty() || nbrLits <= 0 || prix < 0) { Ui.erreur(I18n.t("chambresEtab.saisieInvalide")); return; }

		JSONObject payload = new JSONObject();
		Json.put(payload, "designation", designation);
		Json.put(payload, "nbr_lits", nbrLits);
		Json.put(payload, "prix_nuitee", prix);

		new Thread(() -> {
			try
			{
				// A new room posts to the collection path; an edit posts to the room's own route
				// built by ExternalRouteEtab.
				String route = (chambre == null) ? "/api/v1/etablissement/chambres"
					: ExternalRouteEtab.chambreModifier(chambre.getId());
				JSONObject rep = NetworkApi.httpPost(payload, route);
				// Only a status of 400 or above counts as a failure; a null reply shows no
				// message.
				if (rep != null && rep.optInt("http_status") >= 400)
				{
					String msg = rep.optString("message", I18n.t("commun.erreurServeur"));
					Platform.runLater(() -> Ui.erreur(msg));
				}
			}
			catch (Exception e) { Platform.runLater(() -> Ui.erreur(I18n.t("commun.erreurReseau"))); }
			// The reload runs after both success and failure, so the table shows the server's
			// current data either way.
			Platform.runLater(this::charger);
		}).start();
	}


	// =====================================================================
	// SUPPRESSION
	// =====================================================================
	private void supprimer(ModeleChambre chambre)
	{
		// The confirmation text includes the room's name; if the user declines, nothing is sent.
		if (!Ui.confirmer(I18n.t("commun.confirmerSuppression") + "\n" + chambre.getDesignation())) return;
		new Thread(() -> {
			try
			{
				// Deletion is a POST with an empty JSON body to the room's delete route.
				JSONObject rep = NetworkApi.httpPost(new JSONObject(), ExternalRouteEtab.chambreSupprimer(chambre.getId()));
				if (rep != null && rep.optInt("http_status") >= 400)
				{
					String msg = rep.optString("message", I18n.t("commun.erreurServeur"));
					Platform.runLater(() -> Ui.erreur(msg));
				}
			}
			catch (Exception e) { Platform.runLater(() -> Ui.erreur(I18n.t("commun.erreurReseau"))); }
			// The table reloads whether or not the deletion succeeded. If the last row of the
			// final page was removed, the page clamp in charger moves back a page.
			Platform.runLater(this::charger);
		}).start();
	}


	// =====================================================================
	// UTILITAIRES
	// =====================================================================
	private static String montant(double v) { return (v == Math.floor(v)) ? String.valueOf((long) v) : String.valueOf(v); }

	/**
	 * Percent-encodes the search text as UTF-8 for the query string; for example, a space becomes
	 * "+". If the charset were unsupported, the raw text would be sent.
	 */
	private static String encoder(String texte)
	{
		try { return URLEncoder.encode(texte, "UTF-8"); }
		catch (UnsupportedEncodingException e) { return texte; }
	}

}
