package alriren.etablissement.Medecins;

import alriren.Calendrier.FXMLCalendrierController;

/**
 * Calendrier d'un médecin de l'établissement : le calendrier du médecin,
 * ouvert par init(medecinId, nomComplet).
 */
public class FXMLCalendrierMedecinController extends FXMLCalendrierController {
}
