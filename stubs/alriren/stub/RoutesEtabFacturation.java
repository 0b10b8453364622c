/*
 * Stand-in de l'API REST ALRIREN : routes du domaine « Espace établissement : médicaments, opérations, prestations, dépenses ».
 */
package alriren.stub;

class RoutesEtabFacturation {

    static void enregistrer() {
    }
}
