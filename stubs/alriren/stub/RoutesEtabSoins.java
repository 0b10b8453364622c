/*
 * Stand-in de l'API REST ALRIREN : routes du domaine « Espace établissement : services, blocs, chambres, hospitalisations, analyses, bilans ».
 */
package alriren.stub;

class RoutesEtabSoins {

    static void enregistrer() {
    }
}
