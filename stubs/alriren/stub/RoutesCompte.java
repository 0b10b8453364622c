/*
 * Stand-in de l'API REST ALRIREN : routes du domaine « Espace médecin : tableau de bord, portfolio, mon compte, sous-utilisateurs ».
 */
package alriren.stub;

class RoutesCompte {

    static void enregistrer() {
    }
}
