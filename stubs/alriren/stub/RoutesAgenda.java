/*
 * Stand-in de l'API REST ALRIREN : routes du domaine « horaires, types de consultation, calendrier, rendez-vous (les deux espaces) ».
 */
package alriren.stub;

class RoutesAgenda {

    static void enregistrer() {
    }
}
