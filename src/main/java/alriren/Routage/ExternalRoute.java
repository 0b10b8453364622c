/*
 * Builds the server endpoint paths for the doctor-side API, all under the shared /api/v1/medecin
 * prefix. Fixed list and creation endpoints are public static final String constants, and
 * endpoints that address one record are static methods that splice an id into the path and return
 * a new string. Every member is static, nothing is stored between calls, and no member depends on
 * another being called first. The values are paths only, with no scheme or host.
 */
package alriren.Routage;

public class ExternalRoute {
    /**
     * Every path below starts with this prefix. This value and each constant built from it are
     * compile-time constants, so Java copies them into any class that reads them; a change here
     * reaches those classes only when they are recompiled as well.
     */
    private static final String PREFIXE = "/api/v1/medecin";

    // ─────────────────────────────────────────
    //  AUTH
    // ─────────────────────────────────────────

    public static final String login = PREFIXE + "/auth/login";
    public static final String logout = PREFIXE + "/auth/logout";
    public static final String register = PREFIXE + "/auth/register";
    /**
     * me and permissions sit directly under the prefix, not under /auth like the three paths
     * above.
     */
    public static final String me = PREFIXE + "/me";
    public static final String permissions = PREFIXE + "/permissions";

    // ─────────────────────────────────────────
    //  RÉFÉRENTIELS
    // ─────────────────────────────────────────

    public static final String specialites = PREFIXE + "/specialites";
    public static final String wilayas = PREFIXE + "/wilayas";

    // ─────────────────────────────────────────
    //  COMPTE
    // ─────────────────────────────────────────

    public static final String account = PREFIXE + "/account";
    public static final String portfolio = PREFIXE + "/portfolio";

    // ─────────────────────────────────────────
    //  HORAIRES
    // ─────────────────────────────────────────

    public static final String horaires = PREFIXE + "/horaires";

    /**
     * The id is appended as given, with no URL encoding. A null id becomes the text "null" in the
     * path, and an id containing "/" adds extra segments. Example: horaireModifier("7") returns
     * "/api/v1/medecin/horaires/7".
     */
    public static String horaireModifier(String id) {
        return PREFIXE + "/horaires/" + id;
    }
    /**
     * Delete puts the action word before the id, as /horaires/delete/{id}, whereas the
     * type-consultation and medicament deletes put it after the id.
     */
    public static String horaireSupprimer(String id) {
        return PREFIXE + "/horaires/delete/" + id;
    }
    /**
     * Uses the singular horaire, unlike the plural horaires in the two builders above; each path
     * is written out in full, so every one must be edited on its own. Example: "7" gives
     * /api/v1/medecin/horaire/7/disponibilite.
     */
    public static String horaireDisponibilite(String id) {
        return PREFIXE + "/horaire/" + id + "/disponibilite";
    }

    // ─────────────────────────────────────────
    //  TYPES CONSULTATIONS
    // ─────────────────────────────────────────

    public static final String typesConsultation = PREFIXE + "/types-consultation";
    public static final String typesConsultationTous = PREFIXE + "/types-consultation/all";

    /**
     * Single-record actions switch to the singular type-consultation segment and put the action
     * last. Example: "3" gives /api/v1/medecin/type-consultation/3/update.
     */
    public static String typeConsultationModifier(String id) {
        return PREFIXE + "/type-consultation/" + id + "/update";
    }
    public static String typeConsultationSupprimer(String id) {
        return PREFIXE + "/type-consultation/" + id + "/delete";
    }

    // ─────────────────────────────────────────
    //  RENDEZ-VOUS
    // ─────────────────────────────────────────

    public static final String rendezVous = PREFIXE + "/rendez-vous";
    /**
     * stats is a fixed word in the same position where rendezVousDetail puts an id, so
     * rendezVousDetail("stats") yields this same string.
     */
    public static final String rendezVousStats = PREFIXE + "/rendez-vous/stats";

    public static String rendezVousDetail(String id) {
        return PREFIXE + "/rendez-vous/" + id;
    }
    /**
     * The three status actions share the /rendez-vous/{id}/{action} form and differ only in the
     * last segment. Example: rendezVousAnnuler("12") gives /api/v1/medecin/rendez-vous/12/annuler.
     */
    public static String rendezVousConfirmer(String id) {
        return PREFIXE + "/rendez-vous/" + id + "/confirmer";
    }
    public static String rendezVousAnnuler(String id) {
        return PREFIXE + "/rendez-vous/" + id + "/annuler";
    }
    public static String rendezVousTerminer(String id) {
        return PREFIXE + "/rendez-vous/" + id + "/terminer";
    }

    // ─────────────────────────────────────────
    //  FILE D'ATTENTE
    // ─────────────────────────────────────────

    public static final String fileAttente = PREFIXE + "/file-attente";
    /**
     * prochain sits in the position where fileAttenteStatut puts an id, so it is a fixed word and
     * not a record id.
     */
    public static final String fileAttenteProchain = PREFIXE + "/file-attente/prochain";

    public static String fileAttenteStatut(String id) {
        return PREFIXE + "/file-attente/" + id + "/statut";
    }

    // ─────────────────────────────────────────
    //  CONSULTATIONS
    // ─────────────────────────────────────────

    public static final String consultations = PREFIXE + "/consultations";
    /**
     * Listing unpaid consultations and creating a consultation use hyphenated top-level segments
     * rather than sub-paths of /consultations.
     */
    public static final String consultationsImpayees = PREFIXE + "/consultations-impayees";
    public static final String creerConsultation = PREFIXE + "/create-consultation";

    /**
     * Detail and documents share the /consultations/{id} base, while update and payment use
     * action-first forms such as /update-consultation/{id}. The builders in this group do not
     * follow one pattern, so each one is checked separately.
     */
    public static String consultationDetail(String id) {
        return PREFIXE + "/consultations/" + id;
    }
    public static String consultationModifier(String id) {
        return PREFIXE + "/update-consultation/" + id;
    }
    public static String consultationPayer(String id) {
        return PREFIXE + "/payer-consultation/" + id;
    }
    /**
     * Uses the singular document-consultation segment with the id last, unlike
     * consultationDocuments below, which returns /consultations/{id}/documents.
     */
    public static String documentConsultation(String id) {
        return PREFIXE + "/document-consultation/" + id;
    }
    public static String consultationDocuments(String id) {
        return PREFIXE + "/consultations/" + id + "/documents";
    }

    // ─────────────────────────────────────────
    //  ANALYSES & MÉDICAMENTS
    // ─────────────────────────────────────────

    public static final String analyses = PREFIXE + "/analyses";
    public static final String medicaments = PREFIXE + "/medicaments";

    public static String medicamentModifier(String id) {
        return PREFIXE + "/medicaments/" + id;
    }
    public static String medicamentSupprimer(String id) {
        return PREFIXE + "/medicaments/" + id + "/delete";
    }

    // ─────────────────────────────────────────
    //  PATIENTS
    // ─────────────────────────────────────────

    public static final String patients = PREFIXE + "/patients";
    public static final String patientsListe = PREFIXE + "/patients-liste";
    /**
     * find sits where patientDetail(id) puts an id, so /patients/find has the same shape as a
     * detail path for a patient whose id is "find".
     */
    public static final String patientTrouver = PREFIXE + "/patients/find";

    public static String patientDetail(String id) {
        return PREFIXE + "/patients/" + id;
    }
    public static String patientDossier(String id) {
        // Puts the word dossier before the id. Example: "5" gives
        // /api/v1/medecin/patients/dossier/5.
        return PREFIXE + "/patients/dossier/" + id;
    }
    /**
     * The OTP request and the OTP check share the /patients/{id} base and differ only in the last
     * segment, request-otp versus verify-otp.
     */
    public static String patientDemanderOtp(String id) {
        return PREFIXE + "/patients/" + id + "/request-otp";
    }
    public static String patientVerifierOtp(String id) {
        return PREFIXE + "/patients/" + id + "/verify-otp";
    }
    public static String prochesPatient(String id) {
        return PREFIXE + "/proches-patient/" + id;
    }
    /**
     * This path sits under /rendez-vous/patient, not under /patients, even though it takes a
     * patient id.
     */
    public static String patientDocuments(String id) {
        return PREFIXE + "/rendez-vous/patient/" + id + "/documents-patient";
    }

    // ─────────────────────────────────────────
    //  PATIENTS LIBRES
    // ─────────────────────────────────────────

    public static final String patientsLibres = PREFIXE + "/patients-libres";
    public static final String patientsLibresTous = PREFIXE + "/get-patients-libres";
    public static final String patientLibreAjouter = PREFIXE + "/add-patient-libre";
    public static final String typesDocuments = PREFIXE + "/types-documents";
    /**
     * Java keeps fields and methods in separate namespaces, so this constant and the
     * patientDetail(String) method coexist. patientDetail without parentheses is this fixed path,
     * while patientDetail(id) gives /patients/{id}.
     */
    public static final String patientDetail = PREFIXE + "/rendez-vous/patient/detail-patient";

    public static String patientLibreModifier(String id) {
        return PREFIXE + "/update-patient-libre/" + id;
    }
    public static String patientLibreSupprimer(String id) {
        return PREFIXE + "/delete-patient-libre/" + id;
    }
    /**
     * Unlike patientDossier, this uses the top-level /dossier-patient/{id} form.
     */
    public static String patientLibreDossier(String id) {
        return PREFIXE + "/dossier-patient/" + id;
    }
    public static String consultationsPatientLibre(String id) {
        return PREFIXE + "/consultations/patient-libre/" + id;
    }
    /**
     * Uses the singular patient-libre segment, unlike the plural patients-libres list path above.
     */
    public static String patientLibreAjouterDocuments(String id) {
        return PREFIXE + "/patient-libre/" + id + "/add-documents";
    }
    /**
     * Differs from consultationsPatientLibre only in the segment: patient here versus
     * patient-libre there.
     */
    public static String consultationsPatient(String id) {
        return PREFIXE + "/consultations/patient/" + id;
    }

    // ─────────────────────────────────────────
    //  DÉPENSES
    // ─────────────────────────────────────────

    public static final String depenses = PREFIXE + "/depenses";
    public static final String typesDepenses = PREFIXE + "/types-depenses";
    public static final String typesDepensesTous = PREFIXE + "/types-depenses-non-pagines";

    /**
     * Updates for expenses and for expense types use the bare /{id} form, and the matching deletes
     * add /delete after the id.
     */
    public static String depenseModifier(String id) {
        return PREFIXE + "/depenses/" + id;
    }
    public static String depenseSupprimer(String id) {
        return PREFIXE + "/depenses/" + id + "/delete";
    }
    public static String typeDepenseModifier(String id) {
        return PREFIXE + "/types-depenses/" + id;
    }
    public static String typeDepenseSupprimer(String id) {
        return PREFIXE + "/types-depenses/" + id + "/delete";
    }

    // ─────────────────────────────────────────
    //  BÉNÉFICES
    // ─────────────────────────────────────────

    public static final String benefices = PREFIXE + "/benefices";

    // ─────────────────────────────────────────
    //  OPÉRATIONS
    // ─────────────────────────────────────────

    public static final String operations = PREFIXE + "/operations";

    /**
     * Uses the singular operation segment, while the list path above is the plural operations.
     */
    public static String operationDetail(String id) {
        return PREFIXE + "/operation/" + id;
    }

    // ─────────────────────────────────────────
    //  DOCUMENTS
    // ─────────────────────────────────────────

    public static final String documentAjouter = PREFIXE + "/add-document";

    /**
     * Document update and delete put the action before the id, as /update-document/{id} and
     * /delete-document/{id}.
     */
    public static String documentModifier(String id) {
        return PREFIXE + "/update-document/" + id;
    }
    public static String documentSupprimer(String id) {
        return PREFIXE + "/delete-document/" + id;
    }

    // ─────────────────────────────────────────
    //  CALENDRIER
    // ─────────────────────────────────────────

    public static final String calendrier = PREFIXE + "/calendrier";
    public static final String indisponibilites = PREFIXE + "/calendrier/indisponibilites";
    public static final String reservationsPrivees = PREFIXE + "/calendrier/reservations-privees";

    /**
     * The action is folded into the segment name, which keeps the plural indisponibilites.
     * Example: "9" gives /api/v1/medecin/calendrier/update-indisponibilites/9.
     */
    public static String indisponibiliteModifier(String id) {
        return PREFIXE + "/calendrier/update-indisponibilites/" + id;
    }
    public static String indisponibiliteSupprimer(String id) {
        return PREFIXE + "/calendrier/delete-indisponibilites/" + id;
    }


    /**
     * The sub-user paths have no section banner but use the same prefix. Adding, updating and
     * deleting use action-first top-level segments.
     */
    public static final String sousUtilisateurs = PREFIXE+"/sous-utilisateurs";
    public static final String sousUtilisateurAjouter = PREFIXE+"/add-sous-utilisateur";

    public static String sousUtilisateurModifier(String id) {
        return PREFIXE + "/update-sous-utilisateur/" + id;
    }
    public static String sousUtilisateurSupprimer(String id) {
        return PREFIXE + "/delete-sous-utilisateur/" + id;
    }
}
