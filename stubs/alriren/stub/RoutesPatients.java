/*
 * Stand-in de l'API REST ALRIREN : routes du domaine « Espace médecin : patients, trouver patient, médicaments, opérations, dépenses, bénéfices ».
 */
package alriren.stub;

class RoutesPatients {

    static void enregistrer() {
    }
}
