/*
 * Stand-in de l'API REST ALRIREN : routes du domaine « Espace établissement : profil, médecins, patients, consultations, impayés, bénéfices ».
 */
package alriren.stub;

class RoutesEtab {

    static void enregistrer() {
    }
}
