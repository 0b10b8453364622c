/*
 * Holds the FXML view paths for the establishment-side interface, each under
 * /alriren/etablissement with one folder per screen. The values are compile-time string constants,
 * and the class has no methods or state. Several names, such as accueil, patients and medicaments,
 * repeat names used in InternalRoute but point to different files.
 */
package alriren.Routage;

public class InternalRouteEtab {
    // ── Principal ──
    public static final String accueil    = "/alriren/etablissement/Accueil/FXMLAccueilEtab.fxml";
    public static final String medecins   = "/alriren/etablissement/Medecins/FXMLMedecins.fxml";
    public static final String patients   = "/alriren/etablissement/Patients/FXMLPatients.fxml";

    public static final String fileAttente="/alriren/etablissement/FileAttente/FXMLFileAttente.fxml";

    // ── Consultations ──
    public static final String typesConsultations = "/alriren/etablissement/TypesConsultations/FXMLTypesConsultations.fxml";
    public static final String consultations       = "/alriren/etablissement/Consultations/FXMLConsultations.fxml";

    // ── Services & Blocs ──
    public static final String services = "/alriren/etablissement/Services/FXMLServices.fxml";
    public static final String blocs    = "/alriren/etablissement/Blocs/FXMLBlocs.fxml";

    // ── Chambres & Hospitalisations ──
    public static final String chambres          = "/alriren/etablissement/Chambres/FXMLChambres.fxml";
    public static final String hospitalisations  = "/alriren/etablissement/Hospitalisations/FXMLHospitalisations.fxml";

    // ── Opérations ──
    public static final String typesOperations = "/alriren/etablissement/TypesOperations/FXMLTypesOperations.fxml";
    public static final String operations      = "/alriren/etablissement/Operations/FXMLOperations.fxml";

    // ── Prestations ──
    public static final String typesPrestations = "/alriren/etablissement/TypesPrestations/FXMLTypesPrestations.fxml";
    public static final String prestations      = "/alriren/etablissement/Prestations/FXMLPrestations.fxml";

    // ── Paramédicaux ──
    public static final String analyses   = "/alriren/etablissement/Analyses/FXMLAnalyses.fxml";
    /**
     * bilans has no counterpart among the doctor-side view paths, and medicaments below reuses the
     * doctor-side name with a different path.
     */
    public static final String bilans     = "/alriren/etablissement/Bilans/FXMLBilans.fxml";
    public static final String medicaments= "/alriren/etablissement/Medicaments/FXMLMedicaments.fxml";

    // ── Comptabilité ──
    public static final String depenses  = "/alriren/etablissement/Depenses/FXMLDepenses.fxml";
    public static final String benefices = "/alriren/etablissement/Benefices/FXMLBenefices.fxml";
    /**
     * impayes also has no doctor-side view. The monCompte constant that follows points to
     * Profil/FXMLProfil.fxml, not to a MonCompte folder, so a search by constant name and a search
     * by file name lead to different places.
     */
    public static final String impayes   = "/alriren/etablissement/Impayes/FXMLImpayes.fxml";

    // ── Compte ──
    public static final String monCompte = "/alriren/etablissement/Profil/FXMLProfil.fxml";
}
