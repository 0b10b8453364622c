/*
 * Builds a patient picker with two toggle tabs, one for platform patients and one for the
 * establishment's internal patients. Each tab has its own combo box, and only the combo of the
 * selected tab is visible and laid out. The constructor starts a background load of both lists.
 * When the lists arrive on the JavaFX thread, they fill the combos and any pending preselection is
 * applied. Callers read the chosen kind with getType and the chosen id with getPatientId, which
 * looks only at the combo of the current tab.
 */
package alriren.etablissement.Commun;

import alriren.Helpers.I18n;
import alriren.Helpers.NetworkApi;
import alriren.Helpers.Ui;
import alriren.Models.ModelePatient;
import alriren.Models.ModelePatientLibre;

import java.util.ArrayList;
import java.util.List;

import javafx.application.Platform;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.control.ToggleButton;
import javafx.scene.control.ToggleGroup;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.VBox;
import javafx.util.StringConverter;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Sélecteur de patient. Deux onglets : « Patient » (plateforme, liste API)
 * et « Patient interne » (enregistré par l'établissement, liste API).
 *
 * Le composant charge les deux listes dès la construction et expose
 * {@link #getType()} ("patient" | "libre") et {@link #getPatientId()}.
 */
public class SelecteurPatient extends VBox
{
	private final ToggleButton btnPublic;
	private final ToggleButton btnInterne;
	private final ComboBox<ModelePatient> comboPublic = new ComboBox<>();
	private final ComboBox<ModelePatientLibre> comboInterne = new ComboBox<>();

	/** Type retenu : "patient" (patient public) ou "libre" (patient interne). */
	private String typeChoisi = "patient";
	/** Patient à présélectionner quand les listes arrivent : {type, id}. */
	private String[] enAttente;

	public SelecteurPatient()
	{
		// Vertical spacing of 10 between the title, the tab row and the combos.
		super(10);

		ToggleGroup groupe = new ToggleGroup();
		btnPublic = new ToggleButton(I18n.t("consultations.patientPublic"));
		btnInterne = new ToggleButton(I18n.t("consultations.patientInterne"));
		// Both tabs share one ToggleGroup and grow equally to fill the row.
		for (ToggleButton b : new ToggleButton[]{ btnPublic, btnInterne })
		{
			b.setToggleGroup(groupe);
			b.setMaxWidth(Double.MAX_VALUE);
			b.getStyleClass().add("login-onglet");
			HBox.setHgrow(b, Priority.ALWAYS);
		}
		btnPublic.setSelected(true);
		HBox onglets = new HBox(8, btnPublic, btnInterne);
		onglets.getStyleClass().add("login-onglets");

		comboPublic.setMaxWidth(Double.MAX_VALUE);
		comboPublic.setConverter(new StringConverter<ModelePatient>()
		{
			// Shows the full name, adding the phone number in parentheses only when it is
			// non-empty.
			@Override public String toString(ModelePatient p) { return p == null ? "" : p.getNomComplet() + (p.getTelephone().isEmpty() ? "" : " (" + p.getTelephone() + ")"); }
			// The combo is never made editable, so typed text is never turned back into a patient.
			@Override public ModelePatient fromString(String s) { return null; }
		});
		comboInterne.setMaxWidth(Double.MAX_VALUE);
		comboInterne.setConverter(new StringConverter<ModelePatientLibre>()
		{
			@Override public String toString(ModelePatientLibre p) { return p == null ? "" : p.getNomComplet(); }
			@Override public ModelePatientLibre fromString(String s) { return null; }
		});
		// The internal list starts hidden and unmanaged, so it takes no space while the public tab
		// is selected.
		comboInterne.setVisible(false);
		comboInterne.setManaged(false);

		btnPublic.setOnAction(e ->
		{
			// A ToggleGroup lets a click on the selected button deselect it, so selection is
			// forced back on to keep one tab pressed.
			btnPublic.setSelected(true);
			typeChoisi = "patient";
			comboPublic.setVisible(true); comboPublic.setManaged(true);
			comboInterne.setVisible(false); comboInterne.setManaged(false);
		});
		btnInterne.setOnAction(e ->
		{
			btnInterne.setSelected(true);
			typeChoisi = "libre";
			comboInterne.setVisible(true); comboInterne.setManaged(true);
			comboPublic.setVisible(false); comboPublic.setManaged(false);
		});

		Label titre = new Label(I18n.t("consultations.quelType"));
		titre.getStyleClass().add("section-titre");
		getChildren().addAll(titre, onglets, comboPublic, comboInterne);

		charger();
	}

	/** Charge les deux listes depuis l'API (hors thread UI). */
	private void charger()
	{
		new Thread(() ->
		{
			List<ModelePatient> publics = new ArrayList<>();
			List<ModelePatientLibre> internes = new ArrayList<>();
			try
			{
				// Public patients are fetched across every page with httpGetToutesPages; internal
				// patients come from a single httpGet.
				JSONObject r = NetworkApi.httpGetToutesPages("/api/v1/etablissement/patients-publics");
				if (r != null && r.optInt("http_status") == 200)
				{
					JSONArray arr = r.optJSONArray("data");
					if (arr != null) for (int i = 0; i < arr.length(); i++) publics.add(ModelePatient.fromJson(arr.optJSONObject(i)));
				}
				else if (r != null)
				{
					String message = r.optString("message", I18n.t("commun.erreurServeur"));
					Platform.runLater(() -> Ui.erreur(message));
				}
				// The second request still runs when the first returned an error status, but an
				// exception in either request skips whatever remains.
				JSONObject r2 = NetworkApi.httpGet("/api/v1/etablissement/get-patients-libres");
				if (r2 != null && r2.optInt("http_status") == 200)
				{
					JSONArray arr = r2.optJSONArray("data");
					if (arr != null) for (int i = 0; i < arr.length(); i++) internes.add(ModelePatientLibre.fromJson(arr.optJSONObject(i)));
				}
				else if (r2 != null)
				{
					String message = r2.optString("message", I18n.t("commun.erreurServeur"));
					Platform.runLater(() -> Ui.erreur(message));
				}
			}
			catch (Exception e)
			{
				Platform.runLater(() -> Ui.erreur(I18n.t("commun.erreurReseau")));
			}
			// Runs after success or failure, so the combos receive whatever was collected, which
			// may be empty lists.
			Platform.runLater(() ->
			{
				comboPublic.getItems().setAll(publics);
				comboInterne.getItems().setAll(internes);
				// Applies a preselection that was requested before the lists arrived.
				if (enAttente != null) preselectionner(enAttente[0], enAttente[1]);
			});
		}).start();
	}

	/**
	 * Présélectionne un patient existant.
	 * @param type "patient" ou "libre"
	 * @param id identifiant du patient à sélectionner s'il est déjà chargé
	 */
	public void preselectionner(String type, String id)
	{
		// The request is stored so that the load's completion can retry the selection if the lists
		// are still empty now.
		enAttente = new String[]{ type, id };
		// fire() runs the tab's action handler, which switches the type and the visible combo as a
		// click would.
		if ("libre".equals(type)) btnInterne.fire();
		else btnPublic.fire();
		// The selection is deferred to a later UI pass. If the id is not among the loaded items,
		// nothing is selected.
		Platform.runLater(() ->
		{
			if ("libre".equals(type))
			{
				for (ModelePatientLibre p : comboInterne.getItems())
					if (p.getId() != null && p.getId().equals(id)) { comboInterne.setValue(p); break; }
			}
			else
			{
				for (ModelePatient p : comboPublic.getItems())
					if (p.getId() != null && p.getId().equals(id)) { comboPublic.setValue(p); break; }
			}
		});
	}

	/** @return "patient" ou "libre" */
	public String getType() { return typeChoisi; }

	/** @return l'identifiant du patient sélectionné ou null */
	public String getPatientId()
	{
		// Only the combo of the current tab is read, so a value left in the other combo is
		// ignored.
		if ("libre".equals(typeChoisi))
			return comboInterne.getValue() == null ? null : comboInterne.getValue().getId();
		return comboPublic.getValue() == null ? null : comboPublic.getValue().getId();
	}
}
