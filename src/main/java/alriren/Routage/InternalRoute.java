/*
 * Holds the resource paths for the doctor-side interface: FXML view files, the global stylesheet
 * and two images. Each value is a plain string that starts with "/" and names a file under the
 * alriren resource tree. The class has no methods and no state beyond these constants.
 */
package alriren.Routage;

public class InternalRoute {
    public static final String login = "/alriren/Login/FXMLLogin.fxml";
    public static final String initial = "/alriren/FXMLInitial.fxml";
    public static final String accueil = "/alriren/Accueil/FXMLAccueil.fxml";
    public static final String placeholder = "/alriren/Commun/FXMLPlaceholder.fxml";
    public static final String horaires = "/alriren/Horaires/FXMLHoraires.fxml";
    public static final String typesConsultations = "/alriren/TypesConsultations/FXMLTypesConsultations.fxml";
    public static final String medicaments = "/alriren/Medicaments/FXMLMedicaments.fxml";
    public static final String calendrier = "/alriren/Calendrier/FXMLCalendrier.fxml";
    public static final String portfolio = "/alriren/Portfolio/FXMLPortfolio.fxml";
    public static final String patients = "/alriren/Patients/FXMLPatients.fxml";
    public static final String trouverPatient = "/alriren/TrouverPatient/FXMLTrouverPatient.fxml";
    public static final String rendezVous = "/alriren/RendezVous/FXMLRendezVous.fxml";
    public static final String fileAttente = "/alriren/FileAttente/FXMLFileAttente.fxml";
    public static final String consultations = "/alriren/Consultations/FXMLConsultations.fxml";
    /**
     * Both consultation lists and the consultation form share the Consultations folder, so only
     * the file name tells them apart.
     */
    public static final String consultationsImpayees = "/alriren/Consultations/FXMLConsultationsImpayees.fxml";
    public static final String consultationForm = "/alriren/Consultations/FXMLConsultationForm.fxml";
    public static final String depenses = "/alriren/Depenses/FXMLDepenses.fxml";
    public static final String benefices = "/alriren/Benefices/FXMLBenefices.fxml";
    public static final String operations = "/alriren/Operations/FXMLOperations.fxml";
    public static final String sousUtilisateurs ="/alriren/SousUtilisateurs/FXMLSousUtilisateurs.fxml";
    public static final String monCompte ="/alriren/MonCompte/FXMLMonCompte.fxml";



    /**
     * The stylesheet and the images sit in their own style and ImagePackage folders, apart from
     * the per-screen view folders.
     */
    public static final String cssGlobal = "/alriren/style/global.css";

    public static final String logo = "/alriren/ImagePackage/logo.png";
    public static final String icone = "/alriren/ImagePackage/icon.png";
}
