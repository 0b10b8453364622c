/*
 * Builds the server endpoint paths for the establishment-side API, all under
 * /api/v1/etablissement. Fixed list and creation endpoints are static final String constants, and
 * per-record endpoints are static methods that concatenate their id arguments into the path. The
 * schedule builders take a doctor id and then a schedule id, and they nest the two in that order
 * under /medecin. Nothing is stored between calls, and no member depends on another being called
 * first.
 */
package alriren.Routage;

public class ExternalRouteEtab {
    /**
     * This prefix and every constant built from it are compile-time constants, so they are copied
     * into the classes that read them when those classes are compiled.
     */
    private static final String PREFIXE = "/api/v1/etablissement";

    // ─────────────────────────────────────────────────────────────
    // AUTH
    // ─────────────────────────────────────────────────────────────

    public static final String login = PREFIXE + "/auth/login";
    public static final String logout = PREFIXE + "/auth/logout";
    public static final String register = PREFIXE + "/auth/register";
    /**
     * account, wilayas and specialites are grouped with the auth paths but sit directly under the
     * prefix, not under /auth.
     */
    public static final String account = PREFIXE + "/account";
    public static final String wilayas = PREFIXE + "/wilayas";
    public static final String specialites = PREFIXE + "/specialites";
    public static final String approuverPolitique = PREFIXE + "/auth/approuver-politique-confidentialite";

    // ─────────────────────────────────────────────────────────────
    // MÉDECINS
    // ─────────────────────────────────────────────────────────────

    public static final String medecins = PREFIXE + "/medecins";
    public static final String medecinAjouter = PREFIXE + "/add-medecin";
    /**
     * There are two filtered doctor lists; the second differs only by the -service suffix.
     */
    public static final String medecinsFiltrage = PREFIXE + "/liste-medecins-filtrage";
    public static final String medecinsFiltrageService = PREFIXE + "/liste-medecins-filtrage-service";
    /**
     * The assistants list is grouped with the doctors and has no per-id builders in this class.
     */
    public static final String assistants = PREFIXE + "/liste-assistants";

    /**
     * medecinId is inserted as given, with no URL encoding, and a null argument becomes the text
     * "null". Example: "4" gives /api/v1/etablissement/update-medecin/4.
     */
    public static String medecinModifier(String medecinId) {
        return PREFIXE + "/update-medecin/" + medecinId;
    }

    public static String medecinSupprimer(String medecinId) {
        return PREFIXE + "/delete-medecin/" + medecinId;
    }

    // ─────────────────────────────────────────────────────────────
    // HORAIRES HÉBDOMADAIRES
    // ─────────────────────────────────────────────────────────────

    public static String horaires(String medecinId) {
        // Schedules are reached through the doctor. Example: "4" gives
        // /api/v1/etablissement/medecin/4/horaires.
        return PREFIXE + "/medecin/" + medecinId + "/horaires";
    }

    /**
     * Both parameters are Strings, so swapping medecinId and horaireId still compiles but builds a
     * different path. Example: ("4", "11") gives /api/v1/etablissement/medecin/4/horaires/11.
     */
    public static String horaireModifier(String medecinId,String horaireId) {
        return PREFIXE + "/medecin/" + medecinId + "/horaires/" + horaireId;
    }

    /**
     * The delete word sits between horaires and the schedule id, as in
     * /medecin/4/horaires/delete/11.
     */
    public static String horaireSupprimer(String medecinId,String horaireId) {
        return PREFIXE + "/medecin/" + medecinId + "/horaires/delete/" + horaireId;
    }

    /**
     * Uses the singular horaire, whereas the two builders above use horaires. Example: ("4", "11")
     * gives /medecin/4/horaire/11/disponibilite after the prefix.
     */
    public static String horaireDisponibilite(String medecinId,String horaireId) {
        return PREFIXE + "/medecin/" +medecinId + "/horaire/" + horaireId + "/disponibilite";
    }

    // ─────────────────────────────────────────────────────────────
    // CALENDRIER / INDISPONIBILITÉS
    // ─────────────────────────────────────────────────────────────

    public static String calendrierComplet(String medecinId) {
        // The doctor id comes after /medecin/calendrier, not directly after /medecin as in the
        // schedule paths.
        return PREFIXE + "/medecin/calendrier/" + medecinId;
    }

    /**
     * Each of the three unavailability builders takes a single id and nests it under
     * /medecin/calendrier. Update and delete fold the action into the segment name. Example: "9"
     * gives .../update-indisponibilites/9.
     */
    public static String indisponibilites(String id) {
        return PREFIXE + "/medecin/calendrier/indisponibilites/" + id;
    }

    public static String indisponibiliteModifier(String id) {
        return PREFIXE + "/medecin/calendrier/update-indisponibilites/" + id;
    }

    public static String indisponibiliteSupprimer(String id) {
        return PREFIXE + "/medecin/calendrier/delete-indisponibilites/" + id;
    }

    // ─────────────────────────────────────────────────────────────
    // TYPES DE CONSULTATION
    // ─────────────────────────────────────────────────────────────

    public static final String typesConsultation = PREFIXE + "/types-consultation";
    public static final String typesConsultationTous = PREFIXE + "/types-consultation/all";

    /**
     * Takes a doctor id after /medecin/types-consultation, whereas typeConsultationDetail below
     * puts a type id directly after /types-consultation.
     */
    public static String typesConsultationMedecin(String medecinId) {
        return PREFIXE + "/medecin/types-consultation/" + medecinId;
    }

    public static String typeConsultationDetail(String id) {
        return PREFIXE + "/types-consultation/" + id;
    }

    /**
     * Update and delete switch to the singular type-consultation segment and put the action after
     * the id.
     */
    public static String typeConsultationModifier(String id) {
        return PREFIXE + "/type-consultation/" + id + "/update";
    }

    public static String typeConsultationSupprimer(String id) {
        return PREFIXE + "/type-consultation/" + id + "/delete";
    }

    // ─────────────────────────────────────────────────────────────
    // SERVICES
    // ─────────────────────────────────────────────────────────────

    public static final String services = PREFIXE + "/services";
    public static final String servicesTous = PREFIXE + "/services/all";

    /**
     * Example: "2" gives /api/v1/etablissement/services/2/update. Delete follows the same
     * {id}/action shape.
     */
    public static String serviceModifier(String id) {
        return PREFIXE + "/services/" + id + "/update";
    }

    public static String serviceSupprimer(String id) {
        return PREFIXE + "/services/" + id + "/delete";
    }

    // ─────────────────────────────────────────────────────────────
    // BLOCS
    // ─────────────────────────────────────────────────────────────

    public static final String blocs = PREFIXE + "/blocs";
    /**
     * Blocs use separate top-level segments for the full list, for adding, for updating and for
     * deleting, instead of sub-paths of /blocs.
     */
    public static final String blocsTous = PREFIXE + "/get-blocs";
    public static final String blocAjouter = PREFIXE + "/add-bloc";

    public static String blocModifier(String id) {
        return PREFIXE + "/update-bloc/" + id ;
    }

    public static String blocSupprimer(String id) {
        return PREFIXE + "/delete-bloc/" + id;
    }

    // ─────────────────────────────────────────────────────────────
    // CHAMBRES
    // ─────────────────────────────────────────────────────────────

    public static final String chambres = PREFIXE + "/chambres";
    public static final String chambresTous = PREFIXE + "/get-chambres";

    /**
     * A chambre update is the bare /chambres/{id}, while a delete puts the word before the id, as
     * /chambres/delete/{id}.
     */
    public static String chambreModifier(String id) {
        return PREFIXE + "/chambres/" + id;
    }

    public static String chambreSupprimer(String id) {
        return PREFIXE + "/chambres/delete/" + id;
    }

    // ─────────────────────────────────────────────────────────────
    // HOSPITALISATIONS
    // ─────────────────────────────────────────────────────────────

    public static final String hospitalisations = PREFIXE + "/hospitalisations";
    /**
     * The lookup for available rooms sits under hospitalisations, not under chambres.
     */
    public static final String chambresDisponibles = PREFIXE + "/hospitalisations/chambres-disponibles";

    public static String hospitalisationModifier(String id) {
        return PREFIXE + "/hospitalisations/" + id;
    }

    /**
     * Payment and delete both put the action before the id. Example: "8" gives
     * /api/v1/etablissement/hospitalisations/payer/8.
     */
    public static String hospitalisationPayer(String id) {
        return PREFIXE + "/hospitalisations/payer/" + id;
    }

    public static String hospitalisationSupprimer(String id) {
        return PREFIXE + "/hospitalisations/delete/" + id;
    }

    // ─────────────────────────────────────────────────────────────
    // OPÉRATIONS
    // ─────────────────────────────────────────────────────────────

    public static final String operations = PREFIXE + "/operations";
    public static final String operationsImpayees = PREFIXE + "/operations-impayees";
    public static final String operationAjouter = PREFIXE + "/add-operation";

    /**
     * Only the detail path uses the singular operation segment with the id last. The other four
     * builders use action-first top-level segments such as /payer-operation/{id}.
     */
    public static String operationDetail(String id) {
        return PREFIXE + "/operation/" + id;
    }

    public static String operationModifier(String id) {
        return PREFIXE + "/update-operation/" + id;
    }

    public static String operationSupprimer(String id) {
        return PREFIXE + "/delete-operation/" + id;
    }

    public static String operationPayer(String id) {
        return PREFIXE + "/payer-operation/" + id;
    }

    /**
     * Has its own segment, separate from operationModifier. Example: "6" gives
     * /api/v1/etablissement/update-etat-operation/6.
     */
    public static String operationEtat(String id) {
        return PREFIXE + "/update-etat-operation/" + id;
    }

    // ─────────────────────────────────────────────────────────────
    // TYPES D'OPÉRATION
    // ─────────────────────────────────────────────────────────────
    public static final String typesOperations = PREFIXE + "/types-operations";
    public static final String typesOperationsTous = PREFIXE + "/types-operations/all";

    /**
     * Operation types keep the plural segment for update and delete, unlike the consultation
     * types. Example: "3" gives /types-operations/3/update after the prefix.
     */
    public static String typeOperationModifier(String id) {
        return PREFIXE + "/types-operations/" + id + "/update";
    }

    public static String typeOperationSupprimer(String id) {
        return PREFIXE + "/types-operations/" + id + "/delete";
    }

    // ─────────────────────────────────────────────────────────────
    // PRESTATIONS
    // ─────────────────────────────────────────────────────────────

    public static final String prestations = PREFIXE + "/prestations";

    public static String prestationDetail(String id) {
        return PREFIXE + "/prestations/" + id;
    }

    /**
     * Returns exactly the same string as prestationDetail, so nothing in the path tells reading
     * apart from updating.
     */
    public static String prestationModifier(String id) {
        return PREFIXE + "/prestations/" + id;
    }

    public static String prestationSupprimer(String id) {
        return PREFIXE + "/prestations/" + id + "/delete";
    }

    /**
     * Payment puts payer before the id, while delete puts delete after it.
     */
    public static String prestationPayer(String id) {
        return PREFIXE + "/prestations/payer/" + id;
    }

    // ─────────────────────────────────────────────────────────────
    // TYPES DE PRESTATION
    // ─────────────────────────────────────────────────────────────

    public static final String typesPrestations = PREFIXE + "/types-prestations";
    public static final String typesPrestationsTous = PREFIXE + "/types-prestations/all";

    /**
     * Follows the same {id}/update and {id}/delete shape as the operation types.
     */
    public static String typePrestationModifier(String id) {
        return PREFIXE + "/types-prestations/" + id + "/update";
    }

    public static String typePrestationSupprimer(String id) {
        return PREFIXE + "/types-prestations/" + id + "/delete";
    }

    // ─────────────────────────────────────────────────────────────
    // ANALYSES
    // ─────────────────────────────────────────────────────────────

    public static final String analyses = PREFIXE + "/analyses";
    public static final String analysesTous = PREFIXE + "/analyses/all";

    /**
     * Example: "5" gives /api/v1/etablissement/analyses/5/update.
     */
    public static String analyseModifier(String id) {
        return PREFIXE + "/analyses/" + id + "/update";
    }

    public static String analyseSupprimer(String id) {
        return PREFIXE + "/analyses/" + id + "/delete";
    }

    // ─────────────────────────────────────────────────────────────
    // BILANS
    // ─────────────────────────────────────────────────────────────

    public static final String bilans            = PREFIXE + "/bilans";
    public static String bilanDetail(String id)  { return PREFIXE + "/bilans/" + id; }
    /**
     * Produces the same string as bilanDetail, just as the two prestation builders do.
     */
    public static String bilanModifier(String id) { return PREFIXE + "/bilans/" + id; }
    public static String bilanSupprimer(String id){ return PREFIXE + "/bilans/" + id + "/delete"; }

    /**
     * Medicaments has no banner of its own. Its update path is the bare /medicaments/{id}, and its
     * delete path adds /delete.
     */
    public static final String medicaments = PREFIXE + "/medicaments";

    public static String medicamentModifier(String id) {
        return PREFIXE + "/medicaments/" + id ;
    }

    public static String medicamentSupprimer(String id) {
        return PREFIXE + "/medicaments/" + id + "/delete" ;
    }

    // ─────────────────────────────────────────────────────────────
    // DÉPENSES
    // ─────────────────────────────────────────────────────────────

    public static final String depenses = PREFIXE + "/depenses";

    public static String depenseModifier(String id) {
        return PREFIXE + "/depenses/" + id;
    }

    public static String depenseSupprimer(String id) {
        return PREFIXE + "/depenses/" + id + "/delete";
    }

    // ─────────────────────────────────────────────────────────────
    // TYPES DE DÉPENSE
    // ─────────────────────────────────────────────────────────────

    public static final String typesDepenses = PREFIXE + "/types-depenses";
    /**
     * The types-depenses-non-pagines list is its own top-level segment, not a sub-path of
     * typesDepenses.
     */
    public static final String typesDepensesTous = PREFIXE + "/types-depenses-non-pagines";

    public static String typeDepenseModifier(String id) {
        return PREFIXE + "/types-depenses/" + id;
    }

    public static String typeDepenseSupprimer(String id) {
        return PREFIXE + "/types-depenses/" + id + "/delete";
    }

    // ─────────────────────────────────────────────────────────────
    // BÉNÉFICES
    // ─────────────────────────────────────────────────────────────

    public static final String benefices = PREFIXE + "/benefices";

    // ─────────────────────────────────────────────────────────────
    // IMPAYÉS
    // ─────────────────────────────────────────────────────────────

    public static final String impayesGroupes = PREFIXE + "/impayes/groupes-par-patient";

    // ─────────────────────────────────────────────────────────────
    // CONSULTATIONS
    // ─────────────────────────────────────────────────────────────

    public static final String consultations = PREFIXE + "/consultations";
    public static final String consultationsImpayees = PREFIXE + "/consultations-impayees";

    /**
     * The detail segment is the singular consultation, while consultationDocuments below uses the
     * plural consultations. Example: "10" gives /api/v1/etablissement/consultation/10.
     */
    public static String consultationDetail(String id) {
        return PREFIXE + "/consultation/" + id;
    }
    public static String consultationDocuments(String id) {
        return PREFIXE + "/consultations/" + id + "/documents";
    }

    // ─────────────────────────────────────────────────────────────
    // PATIENTS (PUBLICS + LIBRES)
    // ─────────────────────────────────────────────────────────────

    public static final String patientsPublics = PREFIXE + "/patients-publics";
    public static final String patientsLibres = PREFIXE + "/patients-libres";
    public static final String patientsLibresTous = PREFIXE + "/get-patients-libres";
    public static final String patientLibreAjouter = PREFIXE + "/add-patient-libre";
    public static final String typesDocuments = PREFIXE + "/types-documents";
    /**
     * The file-attente paths are grouped with the patients. prochain sits where fileAttenteDetail
     * puts an id, so fileAttenteDetail("prochain") yields the same string.
     */
    public static final String fileAttente = PREFIXE + "/file-attente";
    public static final String fileAttenteProchain = PREFIXE + "/file-attente/prochain";
    public static String fileAttenteDetail(String id) {
        return PREFIXE + "/file-attente/" + id;
    }
    /**
     * Appends /statut to the same /file-attente/{id} base that fileAttenteDetail returns.
     */
    public static String fileAttenteStatut(String id) {
        return PREFIXE + "/file-attente/" + id + "/statut";
    }


    public static String patientLibreModifier(String id) {
        return PREFIXE + "/update-patient-libre/" + id;
    }

    public static String patientLibreSupprimer(String id) {
        return PREFIXE + "/delete-patient-libre/" + id;
    }

    public static String prochesPatient(String id) {
        return PREFIXE + "/proches-patient/" + id;
    }

    /**
     * Uses the top-level /dossier-patient/{id} form and puts the id last.
     */
    public static String dossierPatient(String id) {
        return PREFIXE + "/dossier-patient/" + id;
    }

    public static String consultationsPatientLibre(String id) {
        return PREFIXE + "/consultations/patient-libre/" + id;
    }

    /**
     * Reading documents and adding documents share the patient-libre/{id} base and differ only in
     * the last segment, documents versus add-documents.
     */
    public static String patientLibreDocuments(String id) {
        return PREFIXE + "/patient-libre/" + id + "/documents";
    }

    public static String patientLibreAjouterDocuments(String id) {
        return PREFIXE + "/patient-libre/" + id + "/add-documents";
    }




}
