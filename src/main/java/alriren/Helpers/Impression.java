/*
 * Builds fixed-width JavaFX node trees for printable documents: prescriptions, sick-leave
 * certificates, lab and imaging requests, receipts and appointment lists. The layout targets an A4
 * sheet measured in points. Each public builder reads a JSON record, a list of models or plain
 * arguments, stacks shared visual blocks into the container from page(), and returns it. apercu
 * shows that node in a modal preview, and its print button calls imprimer, which lays out, scales
 * and prints the same node. Headers read the current doctor or establishment from Session, and
 * every caption goes through I18n, so the output depends on that shared state at build time.
 */
package alriren.Helpers;

import alriren.Models.ModeleEtablissement;
import alriren.Models.ModeleMedecin;
import alriren.Models.ModeleRendezVous;
import alriren.Models.Session;

import java.time.LocalDate;
import java.time.Period;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;
import java.time.temporal.ChronoUnit;
import java.util.List;
import java.util.Locale;

import javafx.event.ActionEvent;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.print.PageLayout;
import javafx.print.PageOrientation;
import javafx.print.Paper;
import javafx.print.Printer;
import javafx.print.PrinterJob;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonBar;
import javafx.scene.control.ButtonType;
import javafx.scene.control.Dialog;
import javafx.scene.control.Label;
import javafx.scene.control.ScrollPane;
import javafx.scene.effect.DropShadow;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.Region;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;
import javafx.scene.paint.Color;
import javafx.scene.transform.Scale;
import javafx.stage.Window;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Construit les documents en A4 réel et les imprime via {@link PrinterJob}.
 */
public class Impression {

    /**
     * Width of an A4 portrait sheet in points, the unit the page layout and fixed widths below are
     * expressed in.
     */
    private static final double LARGEUR_PAGE = 595;
    /**
     * Height of an A4 portrait sheet in points; page() uses it as a minimum height only, so a
     * longer document grows past it.
     */
    private static final double HAUTEUR_PAGE = 842;
    /**
     * Padding applied on all four sides of the page container.
     */
    private static final double MARGE_PAGE = 42;
    /**
     * Usable width inside the margins: 595 - 2 × 42 = 511. Most blocks are pinned to this width so
     * their edges line up.
     */
    private static final double LARGEUR_CONTENU = LARGEUR_PAGE - (MARGE_PAGE * 2);
    /**
     * Font family set once on the page container so every child label inherits it.
     */
    private static final String POLICE = "Segoe UI";

    /**
     * Shows the document inside a white sheet over a grey scrolling backdrop and blocks until the
     * dialog closes. Printing can be run several times from the same preview, because the print
     * button does not close it.
     */
    public static void apercu(Region document) {
        // The sheet is pinned to the page size so the preview shows the document at its real
        // printed proportions, whatever size the document node reports.
        StackPane papier = new StackPane(document);
        papier.setAlignment(Pos.TOP_LEFT);
        papier.setMinSize(LARGEUR_PAGE, HAUTEUR_PAGE);
        papier.setPrefSize(LARGEUR_PAGE, HAUTEUR_PAGE);
        papier.setMaxWidth(LARGEUR_PAGE);
        papier.setStyle("-fx-background-color: white;");
        papier.setEffect(new DropShadow(14, 0, 4, Color.rgb(15, 23, 42, 0.18)));

        // The 28-point padding on each side accounts for the +56 in the minimum size, so the sheet
        // and its shadow are never clipped.
        StackPane viewportCentre = new StackPane(papier);
        viewportCentre.setAlignment(Pos.TOP_CENTER);
        viewportCentre.setPadding(new Insets(28));
        viewportCentre.setMinSize(LARGEUR_PAGE + 56, HAUTEUR_PAGE + 56);
        viewportCentre.setStyle("-fx-background-color: #e9edf5;");

        // Fitting to width keeps the sheet centred horizontally, while vertical scrolling and
        // panning reach the lower part of the page.
        ScrollPane zoneDefilement = new ScrollPane(viewportCentre);
        zoneDefilement.setFitToWidth(true);
        zoneDefilement.setPannable(true);
        zoneDefilement.setPrefSize(760, 680);
        zoneDefilement.setStyle("-fx-background: #e9edf5; -fx-background-color: #e9edf5;");

        Dialog<ButtonType> dialog = new Dialog<>();
        dialog.setTitle(I18n.t("impression.apercu"));
        dialog.setHeaderText(I18n.t("impression.apercu"));
        ButtonType imprimer = new ButtonType(I18n.t("impression.imprimer"), ButtonBar.ButtonData.OK_DONE);
        dialog.getDialogPane().getButtonTypes().addAll(imprimer, ButtonType.CLOSE);
        dialog.getDialogPane().setContent(zoneDefilement);
        dialog.getDialogPane().getStylesheets().add(
                Impression.class.getResource("/alriren/style/global.css").toExternalForm());
        dialog.getDialogPane().getStyleClass().add("dialog-alriren");
        dialog.getDialogPane().setPrefWidth(800);
        // Applied after the content, buttons and stylesheet are set, so the helper acts on the
        // fully built dialog pane.
        Ui.orienter(dialog.getDialogPane());

        // Le filtre consomme l'événement pour garder l'aperçu ouvert pendant l'impression.
        Button boutonImprimer = (Button) dialog.getDialogPane().lookupButton(imprimer);
        boutonImprimer.addEventFilter(ActionEvent.ACTION, (ActionEvent event) -> {
            event.consume();
            // The preview window is passed as owner so the system print dialog opens modal over
            // it, and the same node that is displayed is the one sent to the printer.
            imprimer(document, dialog.getDialogPane().getScene().getWindow());
        });
        dialog.showAndWait();
    }

    /**
     * Sends one page to a printer: the user chooses the printer, the document is measured and
     * shrunk to fit the printable area if needed, and the job is ended or cancelled depending on
     * the outcome. If no printer exists, an error is shown and nothing else happens.
     */
    private static void imprimer(Region document, Window proprietaire) {
        PrinterJob job = PrinterJob.createPrinterJob();
        if (job == null) {
            Ui.erreur(I18n.t("impression.aucuneImprimante"));
            return;
        }
        // A4 portrait with the smallest hardware margins is set before the print dialog opens, so
        // it becomes the default that the user sees and can still change.
        Printer printer = job.getPrinter();
        if (printer != null) {
            PageLayout layout = printer.createPageLayout(
                    Paper.A4, PageOrientation.PORTRAIT, Printer.MarginType.HARDWARE_MINIMUM);
            job.getJobSettings().setPageLayout(layout);
        }
        // When the user dismisses the dialog, the method returns without printing or showing any
        // message.
        if (!job.showPrintDialog(proprietaire)) {
            return;
        }
        // Styles and layout are forced first so that the layout bounds read below reflect the
        // final size, even for a node that has never been shown or was changed since.
        document.applyCss();
        document.autosize();
        document.layout();

        // The layout is read again after the dialog because the user may have picked another paper
        // size, orientation or margins.
        PageLayout pageLayout = job.getJobSettings().getPageLayout();
        double largeur = document.getLayoutBounds().getWidth();
        double hauteur = document.getLayoutBounds().getHeight();
        // The smaller of the two ratios is used so the whole document fits in both directions. For
        // example, a printable width of 523 against a width of 595 gives about 0.88 even if the
        // height ratio is larger.
        double echelle = Math.min(
                pageLayout.getPrintableWidth() / largeur,
                pageLayout.getPrintableHeight() / hauteur);
        // Capping at 1 means a small document is printed at its natural size and never enlarged.
        echelle = Math.min(echelle, 1);
        Scale miseAEchelle = new Scale(echelle, echelle, 0, 0);
        // The scale pivots on the top-left corner so the shrunk page stays anchored at the
        // printable origin.
        document.getTransforms().add(miseAEchelle);
        boolean imprime;
        try {
            imprime = job.printPage(pageLayout, document);
        } finally {
            // Removing the transform in finally returns the node to its normal size in the
            // preview, even if printPage throws.
            document.getTransforms().remove(miseAEchelle);
        }
        if (imprime) {
            job.endJob();
            return;
        }
        // A failed page cancels the whole job before the error is reported, so nothing partial is
        // committed.
        job.cancelJob();
        Ui.erreur(I18n.t("impression.echec"));
    }

    // =============================================================
    // Documents
    // =============================================================

    /** Ordonnance avec la liste des médicaments prescrits. */
    public static Region ordonnance(JSONObject fiche) {
        // Order of children sets print order: header, title, patient identity, prescription
        // heading, medication list, then the signature footer pushed to the bottom.
        VBox page = page();
        page.getChildren().add(enteteMedecin());
        page.getChildren().add(titre(I18n.t("impression.ordonnance")));
        page.getChildren().add(blocIdentitePatient(fiche, true));

        Label titrePrescription = new Label(I18n.t("impression.prescription"));
        titrePrescription.setStyle("-fx-font-weight: bold; -fx-text-fill: #173b8f; -fx-font-size: 13px;");
        page.getChildren().add(titrePrescription);

        VBox liste = new VBox(9);
        liste.setMaxWidth(LARGEUR_CONTENU);
        // Each entry is expected to hold a nested "medicament" object plus "frequence", "duree"
        // and "instructions" fields on the entry itself.
        JSONArray medicaments = fiche.optJSONArray("medicaments");
        if (medicaments != null && medicaments.length() > 0) {
            for (int i = 0; i < medicaments.length(); i++) {
                JSONObject prescription = medicaments.optJSONObject(i);
                // Null entries are skipped without a line. The "no medication" message appears
                // only when the array is missing or empty, not when every entry is skipped.
                if (prescription == null) {
                    continue;
                }
                JSONObject medicament = prescription.optJSONObject("medicament");
                // Name and strength are joined with a space and trimmed, so a missing strength
                // leaves no trailing blank. A missing nested object gives an empty name.
                String nom = medicament != null
                        ? (medicament.optString("designation", "") + " "
                        + medicament.optString("dosage", "")).trim()
                        : "";
                // Frequency and duration are comma-joined, and only the non-blank ones are kept.
                StringBuilder details = new StringBuilder();
                ajouter(details, prescription.optString("frequence", ""));
                ajouter(details, prescription.optString("duree", ""));
                String instructions = prescription.optString("instructions", "");

                // The line reads "-  name   -   details  (instructions)". Details and instructions
                // are omitted when blank. For example, frequency "3x" and empty duration and
                // instructions give "-  name   -   3x".
                Label ligne = new Label("-  " + nom
                        + (details.length() > 0 ? "   -   " + details : "")
                        + (instructions == null || instructions.trim().isEmpty()
                        ? "" : "  (" + instructions.trim() + ")"));
                ligne.setWrapText(true);
                ligne.setMaxWidth(LARGEUR_CONTENU);
                ligne.setStyle("-fx-text-fill: #1f2937; -fx-font-size: 12.5px; -fx-line-spacing: 2px;");
                liste.getChildren().add(ligne);
            }
        } else {
            liste.getChildren().add(texteGris(I18n.t("impression.aucunMedicament")));
        }
        page.getChildren().add(liste);
        ajouterPiedSignature(page);
        return page;
    }

    /** Certificat médical d'arrêt de travail. */
    public static Region arretTravail(JSONObject fiche, String diagnostic,
            LocalDate debut, LocalDate fin, String reprise, String remarques) {
        // A missing start date defaults to today.
        LocalDate dateDebut = debut != null ? debut : LocalDate.now();
        // A missing end date, or one before the start, is clamped to the start, so the period is
        // never negative.
        LocalDate dateFin = fin != null && !fin.isBefore(dateDebut) ? fin : dateDebut;
        // The count is inclusive of both ends: start and end on the same day gives 1, and an end
        // three days after the start gives 4. The singular or plural label is chosen from this
        // count.
        long jours = ChronoUnit.DAYS.between(dateDebut, dateFin) + 1;

        VBox page = page();
        page.getChildren().add(enteteMedecin());
        page.getChildren().add(titre(I18n.t("impression.arretTravail")));
        page.getChildren().add(blocIdentitePatient(fiche, true));
        Label declaration = paragraphe(I18n.t("impression.arretDeclaration"));
        VBox.setMargin(declaration, new Insets(12, 0, 4, 0));
        page.getChildren().add(declaration);
        // The reason block is always printed. A blank diagnosis shows the "not provided" label
        // instead of being omitted.
        page.getChildren().add(blocTexteDocument(I18n.t("impression.motifArret"), diagnostic, false));

        // Each row is 190 + 12 + 281 = 483 wide, which matches the 511-point content width minus
        // this box's 14-point padding on both sides.
        VBox details = new VBox(10);
        details.getChildren().addAll(
                ligneCertificat(I18n.t("impression.dureePrescrite"),
                        jours + " " + (jours > 1 ? I18n.t("impression.jours") : I18n.t("impression.jour"))),
                ligneCertificat(I18n.t("impression.periode"),
                        formaterDate(dateDebut) + " - " + formaterDate(dateFin)),
                ligneCertificat(I18n.t("impression.repriseTravail"), valeurOuNonRenseignee(reprise)));
        details.setPadding(new Insets(14));
        fixerLargeurContenu(details);
        details.setStyle("-fx-background-color: #f7f9fc; -fx-border-color: #dfe7f2;"
                + " -fx-border-radius: 4; -fx-background-radius: 4;");
        page.getChildren().add(details);

        // Remarks appear only when non-blank, unlike the diagnosis, which is always shown.
        if (remarques != null && !remarques.trim().isEmpty()) {
            page.getChildren().add(blocTexteDocument(I18n.t("impression.remarques"), remarques, false));
        }
        page.getChildren().add(paragraphe(I18n.t("impression.arretAttestation")));
        ajouterPiedSignature(page);
        return page;
    }

    /** Demande d'analyses de laboratoire. */
    public static Region demandeAnalyses(JSONObject fiche) {
        VBox page = page();
        page.getChildren().add(enteteMedecin());
        page.getChildren().add(titre(I18n.t("impression.demandeAnalyses")));
        page.getChildren().add(blocIdentitePatient(fiche, true));
        page.getChildren().add(paragraphe(I18n.t("impression.demandeAnalysesIntro")));
        // Entries come from the record's "analyses" array. listeAnalyses handles a missing array
        // with a placeholder message.
        page.getChildren().add(listeAnalyses(fiche.optJSONArray("analyses")));
        ajouterPiedSignature(page);
        return page;
    }

    /** Demande d'examens d'imagerie médicale. */
    public static Region demandeImagerie(JSONObject fiche, String motif,
            String antecedents, String contreIndications, String urgence) {
        // This document lists more optional blocks than the others, which is why the spacing is
        // tightened from the default of 16.
        VBox page = page();
        page.setSpacing(6);
        page.getChildren().add(enteteMedecin());
        page.getChildren().add(titre(I18n.t("impression.demandeImagerie")));
        page.getChildren().add(blocIdentitePatient(fiche, true));
        page.getChildren().add(paragraphe(I18n.t("impression.demandeImagerieIntro")));
        page.getChildren().add(listeImagerie(fiche.optJSONArray("imagerie")));
        // Reason, radiological history and contraindications are each added only when non-blank.
        // Only the contraindications use the alert styling.
        if (motif != null && !motif.trim().isEmpty()) {
            page.getChildren().add(blocTexteDocument(I18n.t("impression.motifImagerie"), motif, false));
        }
        if (antecedents != null && !antecedents.trim().isEmpty()) {
            page.getChildren().add(blocTexteDocument(
                    I18n.t("impression.antecedentsRadiologiques"), antecedents, false));
        }
        if (contreIndications != null && !contreIndications.trim().isEmpty()) {
            page.getChildren().add(blocTexteDocument(
                    I18n.t("impression.contreIndications"), contreIndications, true));
        }
        // The urgency block is always printed. A missing or unrecognised value shows as routine.
        page.getChildren().add(blocUrgence(urgence));
        ajouterPiedSignature(page);
        return page;
    }

    /** Reçu/facture : liste des actes et montant à régler. */
    public static Region recu(JSONObject fiche) {
        // The identity block is built in its short form: patient name and date only, without birth
        // date, age, gender, phone or address.
        VBox page = page();
        page.getChildren().add(enteteMedecin());
        page.getChildren().add(titre(I18n.t("impression.recu")));
        page.getChildren().add(blocIdentitePatient(fiche, false));

        VBox actes = new VBox(8);
        actes.setMaxWidth(LARGEUR_CONTENU);
        // Each consultation type becomes one line with its designation and rate, and the rates are
        // summed. For example, rates 1000 and 500 print two lines and a total of 1500. A type
        // without a rate still gets a line, counted as 0.
        JSONArray types = fiche.optJSONArray("types_consultation");
        double total = 0;
        if (types != null) {
            for (int i = 0; i < types.length(); i++) {
                JSONObject typeConsultation = types.optJSONObject(i);
                if (typeConsultation == null) {
                    continue;
                }
                double tarif = typeConsultation.optDouble("tarif", 0);
                total += tarif;
                actes.getChildren().add(ligneMontant(typeConsultation.optString("designation", ""),
                        montant(tarif) + " DZD"));
            }
        }
        // If no act line was produced, a positive "prix" on the record becomes the total. The
        // receipt then shows that total with no detail lines.
        if (actes.getChildren().isEmpty() && fiche.optDouble("prix", 0) > 0) {
            total = fiche.optDouble("prix", 0);
        }
        page.getChildren().add(actes);

        Region separateur = new Region();
        separateur.setMinHeight(1);
        separateur.setMaxWidth(LARGEUR_CONTENU);
        separateur.setStyle("-fx-background-color: #dbe3f0;");
        page.getChildren().add(separateur);

        // The casts rely on ligneMontant returning the caption label first and the amount label
        // second. setStyle replaces their whole inline style, so the font size is restated.
        HBox ligneTotal = ligneMontant(I18n.t("impression.total"), montant(total) + " DZD");
        ((Label) ligneTotal.getChildren().get(0)).setStyle(
                "-fx-font-weight: bold; -fx-font-size: 15px; -fx-text-fill: #173b8f;");
        ((Label) ligneTotal.getChildren().get(1)).setStyle(
                "-fx-font-weight: bold; -fx-font-size: 15px; -fx-text-fill: #15803d;");
        page.getChildren().add(ligneTotal);

        // A missing "paye" field is treated as unpaid.
        boolean paye = fiche.optBoolean("paye", false);
        Label statut = new Label(paye ? I18n.t("impression.paye") : I18n.t("impression.impaye"));
        statut.setStyle("-fx-font-weight: bold; -fx-font-size: 11.5px;"
                + " -fx-padding: 5 12 5 12; -fx-background-radius: 12; "
                + (paye ? "-fx-background-color: #eaf8ef; -fx-text-fill: #15803d;"
                : "-fx-background-color: #fdecec; -fx-text-fill: #b42318;"));
        HBox ligneStatut = new HBox(statut);
        ligneStatut.setAlignment(Pos.CENTER_RIGHT);
        fixerLargeurContenu(ligneStatut);
        page.getChildren().add(ligneStatut);
        ajouterPiedSignature(page);
        return page;
    }

    /** Reçu/facture délivré par un établissement au nom d'un patient. */
    public static Region recuEtablissement(String patient, String dateReglement,
            List<String[]> lignes, double total, boolean paye) {
        // Unlike recu, the total is given by the caller and is not computed from the lines, so the
        // two can differ.
        VBox page = page();
        page.getChildren().add(enteteEtablissement());
        page.getChildren().add(titre(I18n.t("impression.recu")));

        // Reuses the identity-box styling but is built from plain strings. A blank patient name
        // falls back to the "not provided" label, while a null date prints as empty text.
        VBox identite = new VBox(8);
        fixerLargeurContenu(identite);
        identite.setPadding(new Insets(11, 12, 11, 12));
        identite.setStyle("-fx-background-color: #f7f9fc; -fx-border-color: #dfe7f2;"
                + " -fx-border-radius: 4; -fx-background-radius: 4;");
        identite.getChildren().add(ligneMontant(I18n.t("impression.patient"),
                patient != null && !patient.trim().isEmpty()
                        ? patient.trim() : I18n.t("impression.nonRenseigne")));
        identite.getChildren().add(ligneMontant(I18n.t("impression.date"),
                dateReglement == null ? "" : dateReglement));
        page.getChildren().add(identite);

        VBox actes = new VBox(8);
        actes.setMaxWidth(LARGEUR_CONTENU);
        if (lignes != null) {
            // Each array must have at least two elements: index 0 is the caption and index 1 is
            // the already-formatted amount text.
            for (String[] ligne : lignes) {
                actes.getChildren().add(ligneMontant(ligne[0], ligne[1]));
            }
        }
        page.getChildren().add(actes);

        Region separateur = new Region();
        separateur.setMinHeight(1);
        separateur.setMaxWidth(LARGEUR_CONTENU);
        separateur.setStyle("-fx-background-color: #dbe3f0;");
        page.getChildren().add(separateur);

        HBox ligneTotal = ligneMontant(I18n.t("impression.total"), montant(total) + " DZD");
        ((Label) ligneTotal.getChildren().get(0)).setStyle(
                "-fx-font-weight: bold; -fx-font-size: 15px; -fx-text-fill: #173b8f;");
        ((Label) ligneTotal.getChildren().get(1)).setStyle(
                "-fx-font-weight: bold; -fx-font-size: 15px; -fx-text-fill: #15803d;");
        page.getChildren().add(ligneTotal);

        Label statut = new Label(paye ? I18n.t("impression.paye") : I18n.t("impression.impaye"));
        statut.setStyle("-fx-font-weight: bold; -fx-font-size: 11.5px;"
                + " -fx-padding: 5 12 5 12; -fx-background-radius: 12; "
                + (paye ? "-fx-background-color: #eaf8ef; -fx-text-fill: #15803d;"
                : "-fx-background-color: #fdecec; -fx-text-fill: #b42318;"));
        HBox ligneStatut = new HBox(statut);
        ligneStatut.setAlignment(Pos.CENTER_RIGHT);
        fixerLargeurContenu(ligneStatut);
        page.getChildren().add(ligneStatut);

        // The growing spacer pushes the establishment stamp area to the bottom of the page. It
        // mirrors piedSignature with a different caption.
        Region espace = new Region();
        VBox.setVgrow(espace, Priority.ALWAYS);
        Label cachet = new Label(I18n.t("impression.cachetEtablissement"));
        cachet.setStyle("-fx-text-fill: #667085; -fx-font-size: 11.5px;");
        VBox signature = new VBox(cachet);
        signature.setAlignment(Pos.CENTER_RIGHT);
        fixerLargeurContenu(signature);
        signature.setMinHeight(76);
        signature.setPadding(new Insets(12, 0, 24, 0));
        page.getChildren().addAll(espace, signature);
        return page;
    }

    /** En-tête portant la raison sociale de l'établissement (modèle reçu). */
    private static Node enteteEtablissement() {
        // The establishment is read from the shared Session at build time. Every field check below
        // tolerates it being null.
        ModeleEtablissement etab = Session.getEtablissement();
        // A null or empty name falls back to the translated text under the "menuEtab.medecins"
        // key.
        String nom = etab != null && etab.getDesignation() != null && !etab.getDesignation().isEmpty()
                ? etab.getDesignation()
                : I18n.t("menuEtab.medecins");
        Label designation = new Label(nom);
        designation.setStyle("-fx-font-size: 20px; -fx-font-weight: bold; -fx-text-fill: #173b8f;");
        VBox bloc = new VBox(2, designation);
        fixerLargeurContenu(bloc);
        if (etab != null && etab.getAdresse() != null && !etab.getAdresse().isEmpty()) {
            bloc.getChildren().add(texteGris(etab.getAdresse()));
        }
        // Phone and email share one line separated by "   |   ". The line is dropped when both are
        // missing.
        StringBuilder contact = new StringBuilder();
        if (etab != null && etab.getTelephone() != null && !etab.getTelephone().isEmpty()) {
            contact.append(I18n.t("impression.tel")).append(" ").append(etab.getTelephone());
        }
        if (etab != null && etab.getEmail() != null && !etab.getEmail().isEmpty()) {
            if (contact.length() > 0) {
                contact.append("   |   ");
            }
            contact.append(etab.getEmail());
        }
        if (contact.length() > 0) {
            bloc.getChildren().add(texteGris(contact.toString()));
        }
        // A thin filled bar closes the header. Its top margin separates it from the contact lines.
        Region separateur = new Region();
        separateur.setMinHeight(2.5);
        separateur.setStyle("-fx-background-color: #1f4ba5;");
        VBox.setMargin(separateur, new Insets(10, 0, 0, 0));
        bloc.getChildren().add(separateur);
        return bloc;
    }

    /** Liste des rendez-vous du médecin, imprimable en A4. */
    public static Region listeRendezVous(List<ModeleRendezVous> rdvs,
            String periode) {
        // A table of appointments with a fixed-width header and one fixed-width row per
        // appointment. It has no signature footer, only a count at the end.
        VBox page = page();
        page.getChildren().add(enteteMedecin());
        page.getChildren().add(titre(I18n.t("impression.listeRdv")));
        // The optional period caption is shown under the title only when non-empty.
        if (periode != null && !periode.isEmpty()) {
            page.getChildren().add(texteGris(periode));
        }

        // The column fractions 0.20 + 0.12 + 0.28 + 0.22 + 0.18 add up to 1, so the cells fill
        // exactly the 511-point content width. Rows use the same fractions so columns line up.
        HBox entete = new HBox();
        fixerLargeurContenu(entete);
        entete.getChildren().addAll(
                celluleEntete(I18n.t("rdv.date"), 0.20),
                celluleEntete(I18n.t("rdv.heure"), 0.12),
                celluleEntete(I18n.t("rdv.patient"), 0.28),
                celluleEntete(I18n.t("rdv.type"), 0.22),
                celluleEntete(I18n.t("rdv.statut"), 0.18));
        entete.setStyle("-fx-background-color: #eef4ff; -fx-border-color: #d9e4f6;"
                + " -fx-border-width: 1;");
        page.getChildren().add(entete);

        VBox lignes = new VBox(0);
        lignes.setMaxWidth(LARGEUR_CONTENU);
        // Null and empty lists both produce a single placeholder line instead of rows.
        if (rdvs == null || rdvs.isEmpty()) {
            lignes.getChildren().add(texteGris(I18n.t("commun.aucuneDonnee")));
        } else {
            int index = 0;
            for (ModeleRendezVous r : rdvs) {
                HBox ligne = new HBox();
                fixerLargeurContenu(ligne);
                ligne.getChildren().addAll(
                        cellule(r.getDate(), 0.20),
                        cellule(r.getHeure(), 0.12),
                        cellule(r.getPatientNomComplet(), 0.28),
                        cellule(r.getTypeConsultationDesignation(), 0.22),
                        cellule(libelleStatut(r.getStatut()), 0.18));
                // Rows draw only their bottom and side borders so adjacent rows share a single
                // line. Every second row, at odd indexes, gets a shaded background.
                ligne.setStyle("-fx-border-color: transparent #e5eaf3 #e5eaf3 #e5eaf3;"
                        + " -fx-border-width: 0 1 1 1;"
                        + (index % 2 == 1 ? " -fx-background-color: #f8fafc;" : ""));
                lignes.getChildren().add(ligne);
                index++;
            }
        }
        page.getChildren().add(lignes);
        // The count is the size of the list. A null list gives an empty label rather than zero.
        Label total = new Label(rdvs != null
                ? rdvs.size() + " " + I18n.t("impression.rdvTotal") : "");
        total.setStyle("-fx-text-fill: #667085; -fx-font-size: 11.5px; -fx-padding: 7 0 0 0;");
        page.getChildren().add(total);
        return page;
    }

    // =============================================================
    // Composants visuels communs
    // =============================================================

    /** Conteneur principal A4. */
    private static VBox page() {
        // Children are spaced 16 points apart. Callers may change this, as demandeImagerie does.
        VBox page = new VBox(16);
        page.setStyle("-fx-background-color: white; -fx-font-family: '" + POLICE + "';");
        page.setPadding(new Insets(MARGE_PAGE));
        page.setPrefWidth(LARGEUR_PAGE);
        page.setMinWidth(LARGEUR_PAGE);
        page.setMaxWidth(LARGEUR_PAGE);
        // Min and preferred height are set to the A4 height with no maximum. A short document
        // still fills a whole sheet, so the footer spacers can reach the bottom, while a long one
        // grows and is later shrunk by imprimer.
        page.setPrefHeight(HAUTEUR_PAGE);
        page.setMinHeight(HAUTEUR_PAGE);
        return page;
    }

    /**
     * Builds the doctor header from the shared Session, using the same layout and rules as
     * enteteEtablissement.
     */
    private static Node enteteMedecin() {
        ModeleMedecin m = Session.getMedecin();
        // Without a logged-in doctor, the title reads just "Dr".
        String nom = m != null ? "Dr " + m.getNomComplet() : "Dr";
        Label designation = new Label(nom);
        designation.setStyle("-fx-font-size: 20px; -fx-font-weight: bold; -fx-text-fill: #173b8f;");

        VBox bloc = new VBox(2, designation);
        fixerLargeurContenu(bloc);
        if (m != null && m.getAdresseCabinet() != null && !m.getAdresseCabinet().isEmpty()) {
            bloc.getChildren().add(texteGris(m.getAdresseCabinet()));
        }
        StringBuilder contact = new StringBuilder();
        if (m != null && m.getTelephone() != null && !m.getTelephone().isEmpty()) {
            contact.append(I18n.t("impression.tel")).append(" ").append(m.getTelephone());
        }
        if (m != null && m.getEmail() != null && !m.getEmail().isEmpty()) {
            if (contact.length() > 0) {
                contact.append("   |   ");
            }
            contact.append(m.getEmail());
        }
        if (contact.length() > 0) {
            bloc.getChildren().add(texteGris(contact.toString()));
        }
        Region separateur = new Region();
        separateur.setMinHeight(2.5);
        separateur.setStyle("-fx-background-color: #1f4ba5;");
        VBox.setMargin(separateur, new Insets(10, 0, 0, 0));
        bloc.getChildren().add(separateur);
        return bloc;
    }

    /** Titre central du document. */
    private static Label titre(String texte) {
        // A maximum width of Double.MAX_VALUE lets the label span the full content width, so the
        // centre alignment centres the text on the page.
        Label titre = new Label(texte.toUpperCase());
        titre.setMaxWidth(Double.MAX_VALUE);
        titre.setAlignment(Pos.CENTER);
        titre.setStyle("-fx-font-size: 17px; -fx-font-weight: bold; "
                + "-fx-text-fill: #172033; -fx-padding: 8 0 8 0;");
        return titre;
    }

    /**
     * Builds the boxed identity section. The full form adds birth date, age, gender, phone and
     * address rows to the name and date row. A missing "patient" object is replaced by an empty
     * one, so every field falls back to "not provided" instead of failing.
     */
    private static Node blocIdentitePatient(JSONObject fiche, boolean complet) {
        JSONObject patient = fiche.optJSONObject("patient");
        if (patient == null) {
            patient = new JSONObject();
        }
        VBox bloc = new VBox(8);
        fixerLargeurContenu(bloc);
        bloc.setPadding(new Insets(11, 12, 11, 12));
        bloc.setStyle("-fx-background-color: #f7f9fc; -fx-border-color: #dfe7f2;"
                + " -fx-border-radius: 4; -fx-background-radius: 4;");

        // Largeur intérieure (hors padding) répartie en trois colonnes séparées de 10px.
        double largeurInterne = LARGEUR_CONTENU - 24;
        // The 487-point inner width, which is 511 minus 2 × 12 padding, minus two 10-point gaps,
        // is split in three: about 155.67 each.
        double colonne = (largeurInterne - 20) / 3;
        // A double column spans two columns plus the gap between them, about 321.33. One double
        // and one single column plus a gap fill exactly 487.
        double colonneDouble = colonne * 2 + 10;

        String dateConsultation = formaterDateEtHeure(fiche);
        HBox colonnes1 = new HBox(10,
                champIdentite(I18n.t("impression.patient"), nomPatient(patient),
                        colonneDouble, true),
                champIdentite(I18n.t("impression.date"), dateConsultation,
                        colonne, false));
        colonnes1.setAlignment(Pos.TOP_LEFT);
        fixerLargeur(colonnes1, largeurInterne);
        // The separator under the first row is drawn only when more rows follow.
        if (complet) {
            colonnes1.setStyle("-fx-border-color: transparent transparent #e3e9f2 transparent;"
                    + " -fx-border-width: 0 0 1 0; -fx-padding: 0 0 8 0;");
        }
        bloc.getChildren().add(colonnes1);

        if (complet) {
            // Both dates go through parserDate, which accepts ISO or slash formats. The
            // consultation date serves as the reference for age, and today is used when it is
            // missing or unreadable.
            LocalDate dateNaissance = parserDate(patient.optString("date_naissance", ""));
            LocalDate reference = parserDate(fiche.optString("date", ""));
            if (reference == null) {
                reference = LocalDate.now();
            }
            String age = I18n.t("impression.nonRenseigne");
            // Age is shown only for a birth date not after the reference date, and counts whole
            // years via Period. A future birth date falls back to "not provided".
            if (dateNaissance != null && !dateNaissance.isAfter(reference)) {
                age = Period.between(dateNaissance, reference).getYears() + " "
                        + I18n.t("impression.ans");
            }
            HBox colonnes2 = new HBox(10,
                    champIdentite(I18n.t("impression.dateNaissance"),
                            dateNaissance != null ? formaterDate(dateNaissance)
                                    : I18n.t("impression.nonRenseigne"),
                            colonne, false),
                    champIdentite(I18n.t("impression.age"), age,
                            colonne, false),
                    champIdentite(I18n.t("impression.genre"), genrePatient(patient),
                            colonne, false));
            colonnes2.setAlignment(Pos.TOP_LEFT);
            fixerLargeur(colonnes2, largeurInterne);
            colonnes2.setStyle("-fx-border-color: transparent transparent #e3e9f2 transparent;"
                    + " -fx-border-width: 0 0 1 0; -fx-padding: 0 0 8 0;");
            bloc.getChildren().add(colonnes2);

            // The phone takes one column and the address takes the double column, mirroring the
            // layout of the first row.
            HBox colonnes3 = new HBox(10,
                    champIdentite(I18n.t("impression.telephone"),
                            valeurOuNonRenseignee(patient.optString("telephone", "")),
                            colonne, false),
                    champIdentite(I18n.t("impression.adresse"), adressePatient(patient),
                            colonneDouble, false));
            colonnes3.setAlignment(Pos.TOP_LEFT);
            fixerLargeur(colonnes3, largeurInterne);
            bloc.getChildren().add(colonnes3);
        }
        return bloc;
    }

    /**
     * A small upper-case caption over a value that wraps within the given width. Blank values show
     * the "not provided" label, and miseEnValeur adds bold.
     */
    private static VBox champIdentite(String libelle, String valeur,
            double largeur, boolean miseEnValeur) {
        Label etiquette = new Label(libelle.toUpperCase());
        etiquette.setStyle("-fx-font-size: 8.5px; -fx-font-weight: bold; -fx-text-fill: #667085;");
        Label contenu = new Label(valeurOuNonRenseignee(valeur));
        contenu.setWrapText(true);
        contenu.setMaxWidth(largeur);
        contenu.setStyle("-fx-font-size: 11.5px; -fx-text-fill: #1f2937;"
                + (miseEnValeur ? " -fx-font-weight: bold;" : ""));
        VBox champ = new VBox(2, etiquette, contenu);
        fixerLargeur(champ, largeur);
        return champ;
    }

    /**
     * Wrapping body text pinned to the content width, so long translated sentences break into
     * lines rather than widen the page.
     */
    private static Label paragraphe(String texte) {
        Label paragraphe = new Label(texte);
        paragraphe.setWrapText(true);
        fixerLargeurContenu(paragraphe);
        paragraphe.setStyle("-fx-font-size: 12.5px; -fx-text-fill: #273142; -fx-line-spacing: 3px;");
        return paragraphe;
    }

    /**
     * A captioned text box. The alert flag switches the caption and box to the warning colour
     * scheme.
     */
    private static Node blocTexteDocument(String libelle, String valeur, boolean alerte) {
        Label etiquette = new Label(libelle.toUpperCase());
        etiquette.setStyle("-fx-font-size: 8.5px; -fx-font-weight: bold; "
                + (alerte ? "-fx-text-fill: #b42318;" : "-fx-text-fill: #667085;"));
        Label contenu = new Label(valeurOuNonRenseignee(valeur));
        contenu.setWrapText(true);
        fixerLargeur(contenu, LARGEUR_CONTENU - 24);
        // Keeps the label from being shrunk below the height its wrapped text needs when the page
        // runs short of vertical space.
        contenu.setMinHeight(Region.USE_PREF_SIZE);
        contenu.setStyle("-fx-font-size: 11.5px; -fx-text-fill: #273142; -fx-line-spacing: 2px;");

        VBox bloc = new VBox(5, etiquette, contenu);
        fixerLargeurContenu(bloc);
        bloc.setPadding(new Insets(10, 12, 10, 12));
        bloc.setStyle(alerte
                ? "-fx-background-color: #fff6f5; -fx-border-color: #f6d0cc;"
                + " -fx-border-radius: 4; -fx-background-radius: 4;"
                : "-fx-background-color: #f7f9fc; -fx-border-color: #dfe7f2;"
                + " -fx-border-radius: 4; -fx-background-radius: 4;");
        return bloc;
    }

    /**
     * Matching is trimmed and case-insensitive via Locale.ROOT. "urgent" and the two spellings of
     * semi-urgent get their own label and colours, and anything else, including null, renders as
     * routine.
     */
    private static Node blocUrgence(String urgence) {
        String niveau = urgence == null ? "routine" : urgence.trim().toLowerCase(Locale.ROOT);
        String libelle;
        String couleur;
        String fond;
        String bordure;
        if ("urgent".equals(niveau)) {
            libelle = I18n.t("impression.urgent");
            couleur = "#b42318";
            fond = "#fff1f0";
            bordure = "#f3c7c3";
        } else if ("semi-urgent".equals(niveau) || "semi_urgent".equals(niveau)) {
            libelle = I18n.t("impression.semiUrgent");
            couleur = "#b54708";
            fond = "#fff8eb";
            bordure = "#f4d9a8";
        } else {
            libelle = I18n.t("impression.routine");
            couleur = "#173b8f";
            fond = "#eef4ff";
            bordure = "#d9e4f6";
        }
        Label etiquette = new Label(I18n.t("impression.urgence").toUpperCase());
        etiquette.setStyle("-fx-font-size: 8.5px; -fx-font-weight: bold; -fx-text-fill: #667085;");
        Label valeur = new Label(libelle);
        valeur.setStyle("-fx-font-size: 11.5px; -fx-font-weight: bold; -fx-text-fill: " + couleur + ";");
        // The growing spacer pushes the level label to the right edge, opposite its caption.
        Region espace = new Region();
        HBox.setHgrow(espace, Priority.ALWAYS);
        HBox bloc = new HBox(10, etiquette, espace, valeur);
        bloc.setAlignment(Pos.CENTER_LEFT);
        fixerLargeurContenu(bloc);
        bloc.setPadding(new Insets(9, 12, 9, 12));
        bloc.setStyle("-fx-background-color: " + fond + "; -fx-border-color: " + bordure + ";"
                + " -fx-border-radius: 4; -fx-background-radius: 4;");
        return bloc;
    }

    /**
     * A fixed two-column row: a 190-point caption and a 281-point right-aligned value, separated
     * by 12.
     */
    private static HBox ligneCertificat(String libelle, String valeur) {
        Label l = new Label(libelle);
        l.setWrapText(true);
        fixerLargeur(l, 190);
        l.setStyle("-fx-font-size: 11.5px; -fx-text-fill: #667085;");
        Label v = new Label(valeur);
        v.setWrapText(true);
        v.setAlignment(Pos.CENTER_RIGHT);
        fixerLargeur(v, 281);
        v.setStyle("-fx-font-size: 12.5px; -fx-font-weight: bold; -fx-text-fill: #173b8f;");
        HBox ligne = new HBox(12, l, v);
        fixerLargeur(ligne, LARGEUR_CONTENU - 28);
        ligne.setAlignment(Pos.CENTER_LEFT);
        return ligne;
    }

    /**
     * Lists requested tests, one striped row each. The name comes from a nested "bilan" object
     * when present, otherwise from the entry itself.
     */
    private static Node listeAnalyses(JSONArray analyses) {
        VBox bloc = new VBox(0);
        fixerLargeurContenu(bloc);
        bloc.setStyle("-fx-border-color: #dfe7f2; -fx-border-radius: 4;");
        int index = 0;
        if (analyses != null) {
            for (int i = 0; i < analyses.length(); i++) {
                JSONObject analyse = analyses.optJSONObject(i);
                JSONObject bilan = analyse != null ? analyse.optJSONObject("bilan") : null;
                String designation = bilan != null ? bilan.optString("designation", "") : "";
                // Falls back to the entry's own "designation" only when the nested one is missing
                // or blank.
                if (designation.trim().isEmpty() && analyse != null) {
                    designation = analyse.optString("designation", "");
                }
                // Entries with no usable name are skipped and do not advance the stripe index.
                if (designation.trim().isEmpty()) {
                    continue;
                }
                Label ligne = new Label("-  " + designation.trim());
                ligne.setWrapText(true);
                fixerLargeurContenu(ligne);
                ligne.setStyle("-fx-font-size: 12.5px; -fx-text-fill: #1f2937;"
                        + " -fx-padding: 10 12 10 12;"
                        + " -fx-border-color: transparent transparent #e7ecf4 transparent;"
                        + (index % 2 == 1 ? " -fx-background-color: #f8fafc;" : ""));
                bloc.getChildren().add(ligne);
                index++;
            }
        }
        // The index counts only printed rows, so the placeholder appears whenever nothing was
        // printed, including when every entry was skipped.
        if (index == 0) {
            Label vide = texteGris(I18n.t("impression.aucuneAnalyse"));
            vide.setPadding(new Insets(12));
            bloc.getChildren().add(vide);
        }
        return bloc;
    }

    /**
     * Lists imaging exams as striped rows with a bold type and an optional description underneath.
     */
    private static Node listeImagerie(JSONArray examens) {
        VBox bloc = new VBox(0);
        fixerLargeurContenu(bloc);
        bloc.setStyle("-fx-border-color: #dfe7f2; -fx-border-radius: 4;");
        int index = 0;
        if (examens != null) {
            for (int i = 0; i < examens.length(); i++) {
                JSONObject examen = examens.optJSONObject(i);
                // Entries with no "type" are skipped entirely, even when they have a description.
                if (examen == null || examen.optString("type", "").trim().isEmpty()) {
                    continue;
                }
                Label type = new Label("-  " + examen.optString("type", "").trim());
                type.setWrapText(true);
                type.setStyle("-fx-font-size: 12.5px; -fx-font-weight: bold; -fx-text-fill: #1f2937;");
                Label description = new Label(examen.optString("description", "").trim());
                description.setWrapText(true);
                description.setStyle("-fx-font-size: 11.5px; -fx-text-fill: #667085;");
                VBox ligne = new VBox(4, type);
                // The description label is added only when non-empty, so an exam without one takes
                // a single line.
                if (!description.getText().isEmpty()) {
                    ligne.getChildren().add(description);
                }
                fixerLargeurContenu(ligne);
                ligne.setPadding(new Insets(10, 12, 10, 12));
                ligne.setStyle("-fx-border-color: transparent transparent #e7ecf4 transparent;"
                        + (index % 2 == 1 ? " -fx-background-color: #f8fafc;" : ""));
                bloc.getChildren().add(ligne);
                index++;
            }
        }
        if (index == 0) {
            Label vide = texteGris(I18n.t("impression.aucuneImagerie"));
            vide.setPadding(new Insets(12));
            bloc.getChildren().add(vide);
        }
        return bloc;
    }

    /**
     * First and last names are joined and trimmed. When both are empty, "designation" is used,
     * which itself defaults to an empty string.
     */
    private static String nomPatient(JSONObject patient) {
        String nom = (patient.optString("prenom", "") + " "
                + patient.optString("nom", "")).trim();
        return nom.isEmpty() ? patient.optString("designation", "") : nom;
    }

    /**
     * Recognised spellings, compared in lower case, map to the translated male or female label.
     * Any other non-blank value is printed as given, trimmed.
     */
    private static String genrePatient(JSONObject patient) {
        String genre = patient.optString("genre", "").trim();
        String cle = genre.toLowerCase(Locale.ROOT);
        if ("homme".equals(cle) || "masculin".equals(cle)
                || "male".equals(cle) || "m".equals(cle)) {
            return I18n.t("impression.homme");
        }
        if ("femme".equals(cle) || "feminin".equals(cle) || "féminin".equals(cle)
                || "female".equals(cle) || "f".equals(cle)) {
            return I18n.t("impression.femme");
        }
        return valeurOuNonRenseignee(genre);
    }

    /**
     * Combines the street address with the region name taken from the nested "wilaya" object.
     */
    private static String adressePatient(JSONObject patient) {
        String adresse = patient.optString("adresse", "").trim();
        String wilaya = "";
        JSONObject objetWilaya = patient.optJSONObject("wilaya");
        if (objetWilaya != null) {
            // The region name comes from "designation", with "nom" used when that is absent.
            wilaya = objetWilaya.optString("designation", objetWilaya.optString("nom", "")).trim();
        }
        // The region fills an empty address, or is appended after a comma, so "A" and "B" give "A,
        // B". It is not appended when the address already contains it, ignoring case.
        if (adresse.isEmpty()) {
            adresse = wilaya;
        } else if (!wilaya.isEmpty()
                && !adresse.toLowerCase(Locale.ROOT).contains(wilaya.toLowerCase(Locale.ROOT))) {
            adresse += ", " + wilaya;
        }
        return valeurOuNonRenseignee(adresse);
    }

    /**
     * A parseable date is reformatted as dd/MM/yyyy, and an unparseable one is kept as raw text.
     * The time is appended after " - " only when present.
     */
    private static String formaterDateEtHeure(JSONObject fiche) {
        LocalDate date = parserDate(fiche.optString("date", ""));
        String valeurDate = date != null ? formaterDate(date) : fiche.optString("date", "");
        String heure = fiche.optString("heure", "").trim();
        return (valeurDate + (heure.isEmpty() ? "" : " - " + heure)).trim();
    }

    /**
     * Returns null for blank input or when no accepted format matches, so callers must handle
     * null.
     */
    private static LocalDate parserDate(String valeur) {
        if (valeur == null || valeur.trim().isEmpty()) {
            return null;
        }
        String brut = valeur.trim();
        // A value that starts with a yyyy-MM-dd date is cut to its first 10 characters, so a
        // trailing time or timestamp part does not stop ISO parsing.
        if (brut.length() >= 10 && brut.charAt(4) == '-' && brut.charAt(7) == '-') {
            brut = brut.substring(0, 10);
        }
        // Formats are tried in order and the first successful parse wins: ISO first, then
        // zero-padded and unpadded day/month/year with slashes.
        for (DateTimeFormatter format : new DateTimeFormatter[]{
            DateTimeFormatter.ISO_LOCAL_DATE,
            DateTimeFormatter.ofPattern("dd/MM/yyyy"),
            DateTimeFormatter.ofPattern("d/M/yyyy")
        }) {
            try {
                return LocalDate.parse(brut, format);
            } catch (DateTimeParseException ignore) {
            }
        }
        return null;
    }

    /**
     * Every printed date uses day/month/year. Null becomes an empty string.
     */
    private static String formaterDate(LocalDate date) {
        return date != null ? date.format(DateTimeFormatter.ofPattern("dd/MM/yyyy")) : "";
    }

    /**
     * Values are trimmed. Null or blank values become the translated "not provided" label, which
     * is why optional fields never print as empty gaps.
     */
    private static String valeurOuNonRenseignee(String valeur) {
        return valeur == null || valeur.trim().isEmpty()
                ? I18n.t("impression.nonRenseigne") : valeur.trim();
    }

    /**
     * A caption that takes all remaining width, next to a 132-point right-aligned value. The
     * caption label comes first and the value second, and callers rely on that order.
     */
    private static HBox ligneMontant(String libelle, String valeur) {
        Label l = new Label(libelle);
        l.setWrapText(true);
        l.setMaxWidth(Double.MAX_VALUE);
        l.setStyle("-fx-text-fill: #1f2937; -fx-font-size: 12.5px;");
        HBox.setHgrow(l, Priority.ALWAYS);
        Label v = new Label(valeur);
        v.setAlignment(Pos.CENTER_RIGHT);
        fixerLargeur(v, 132);
        v.setStyle("-fx-text-fill: #1f2937; -fx-font-size: 12.5px;");
        HBox ligne = new HBox(12, l, v);
        ligne.setAlignment(Pos.CENTER_LEFT);
        fixerLargeurContenu(ligne);
        return ligne;
    }

    /** Ajoute le pied de page avec la signature au bas de la page. */
    private static void ajouterPiedSignature(VBox page) {
        // With VBox growth set to always, the spacer takes all spare height, so the signature sits
        // at the bottom of a page that is at least A4 tall.
        Region espace = new Region();
        VBox.setVgrow(espace, Priority.ALWAYS);
        page.getChildren().addAll(espace, piedSignature());
    }

    /**
     * A fixed minimum height reserves room above the caption for a handwritten signature and
     * stamp.
     */
    private static Node piedSignature() {
        Label signature = new Label(I18n.t("impression.signature"));
        signature.setStyle("-fx-text-fill: #667085; -fx-font-size: 11.5px;");
        VBox bloc = new VBox(signature);
        bloc.setAlignment(Pos.CENTER_RIGHT);
        fixerLargeurContenu(bloc);
        bloc.setMinHeight(76);
        bloc.setPadding(new Insets(12, 0, 24, 0));
        return bloc;
    }

    /**
     * Muted secondary text that wraps within the content width instead of widening the page.
     */
    private static Label texteGris(String texte) {
        Label l = new Label(texte);
        l.setWrapText(true);
        l.setMaxWidth(LARGEUR_CONTENU);
        l.setStyle("-fx-text-fill: #667085; -fx-font-size: 11.5px;");
        return l;
    }

    /**
     * setStyle replaces the whole inline style set by cellule, so the padding and size are
     * restated here with bold added.
     */
    private static Label celluleEntete(String texte, double pourcentage) {
        Label cellule = cellule(texte, pourcentage);
        cellule.setStyle("-fx-font-size: 10.5px; -fx-font-weight: bold; -fx-text-fill: #44506a; -fx-padding: 8 7 8 7;");
        return cellule;
    }

    /**
     * A wrapping table cell whose width is the given fraction of the content width. Null text is
     * shown as empty.
     */
    private static Label cellule(String texte, double pourcentage) {
        Label cellule = new Label(texte == null ? "" : texte);
        cellule.setWrapText(true);
        cellule.setAlignment(Pos.CENTER_LEFT);
        fixerLargeur(cellule, LARGEUR_CONTENU * pourcentage);
        cellule.setStyle("-fx-font-size: 10.5px; -fx-text-fill: #1f2937; -fx-padding: 8 7 8 7;");
        return cellule;
    }

    /**
     * Pins a node to the 511-point content width.
     */
    private static void fixerLargeurContenu(Region node) {
        fixerLargeur(node, LARGEUR_CONTENU);
    }

    /**
     * Setting min, preferred and max to the same value stops parent layouts from stretching or
     * shrinking the node, which keeps the fixed column arithmetic exact.
     */
    private static void fixerLargeur(Region node, double largeur) {
        node.setMinWidth(largeur);
        node.setPrefWidth(largeur);
        node.setMaxWidth(largeur);
    }

    /**
     * Appends a trimmed value, preceded by ", " when the builder already holds text. Null or blank
     * values are ignored.
     */
    private static void ajouter(StringBuilder builder, String valeur) {
        if (valeur == null || valeur.trim().isEmpty()) {
            return;
        }
        if (builder.length() > 0) {
            builder.append(", ");
        }
        builder.append(valeur.trim());
    }

    /**
     * The four known status codes are translated. Any other code is printed as is, and null
     * becomes empty.
     */
    private static String libelleStatut(String statut) {
        if (statut == null) {
            return "";
        }
        switch (statut) {
            case "en_attente":
                return I18n.t("rdv.enAttente");
            case "confirme":
                return I18n.t("rdv.confirme");
            case "termine":
                return I18n.t("rdv.termine");
            case "annule":
                return I18n.t("rdv.annule");
            default:
                return statut;
        }
    }

    /**
     * Whole amounts print without decimals, so 1500.0 prints as "1500". Others use Java's default
     * double text, so 1500.5 prints as "1500.5".
     */
    private static String montant(double valeur) {
        if (valeur == Math.floor(valeur)) {
            return String.valueOf((long) valeur);
        }
        return String.valueOf(valeur);
    }
}
