/*
 * Stand-in de l'API REST ALRIREN : routes du domaine « consultations, formulaire, impayées, file d'attente (les deux espaces) ».
 */
package alriren.stub;

class RoutesConsultations {

    static void enregistrer() {
    }
}
