// Stand-in for the car behind the OBD-II port (a device, not rebuilt): what it reports, read from
// a plain text file (stubs/voiture.txt is an example). Elm327 computes every answer from it.
package elm327;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.io.Reader;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;
import java.util.TreeMap;

public class Voiture {

	public String adaptateur = "OBDII";
	public String identite = "ELM327 v1.5";
	public int protocole = 6;
	public boolean mil = false;
	public List<String> stockes = new ArrayList<String>();
	public List<String> en_attente = new ArrayList<String>();
	public List<String> permanents = new ArrayList<String>();
	public String gel = "";
	/** Octets de donnees par PID, en mode 01 et dans les donnees gelees (mode 02). */
	public TreeMap<Integer, String> mode01 = new TreeMap<Integer, String>();
	public TreeMap<Integer, String> mode02 = new TreeMap<Integer, String>();

	public static Voiture lire(String fichier) throws IOException {
		return lire(new FileReader(fichier));
	}

	/** Le texte d'une voiture, tel que dans le fichier. */
	public static Voiture texte(String texte) throws IOException {
		return lire(new StringReader(texte));
	}

	private static Voiture lire(Reader source) throws IOException {
		Voiture voiture = new Voiture();
		BufferedReader lignes = new BufferedReader(source);
		for (String ligne; (ligne = lignes.readLine()) != null;) {
			ligne = ligne.trim();
			if (ligne.isEmpty() || ligne.startsWith("#"))
				continue;
			int egal = ligne.indexOf('=');
			if (egal < 0)
				throw new IOException("Ligne sans '=' : " + ligne);
			String cle = ligne.substring(0, egal).trim();
			String valeur = ligne.substring(egal + 1).trim();
			if (cle.equals("adaptateur"))
				voiture.adaptateur = valeur;
			else if (cle.equals("identite"))
				voiture.identite = valeur;
			else if (cle.equals("protocole"))
				voiture.protocole = Integer.parseInt(valeur, 16);
			else if (cle.equals("mil"))
				voiture.mil = valeur.equalsIgnoreCase("on");
			else if (cle.equals("stockes"))
				voiture.stockes = codes(valeur);
			else if (cle.equals("en_attente"))
				voiture.en_attente = codes(valeur);
			else if (cle.equals("permanents"))
				voiture.permanents = codes(valeur);
			else if (cle.equals("gel"))
				voiture.gel = valeur.toUpperCase();
			else if (cle.matches("0[12] [0-9A-Fa-f]{2}"))
				(cle.startsWith("01") ? voiture.mode01 : voiture.mode02).put(Integer.parseInt(cle.substring(3), 16), valeur.toUpperCase());
			else
				throw new IOException("Cle inconnue : " + cle);
		}
		return voiture;
	}

	private static List<String> codes(String valeur) {
		List<String> liste = new ArrayList<String>();
		for (String code : valeur.toUpperCase().split("\\s+"))
			if (!code.isEmpty())
				liste.add(code);
		return liste;
	}

	/** "P0133" donne "01 33" : les deux bits hauts disent la lettre (P, C, B, U). */
	static String octets(String code) {
		int lettre = "PCBU".indexOf(code.charAt(0));
		int premier = (lettre << 6) | Integer.parseInt(code.substring(1, 3), 16);
		return String.format("%02X %s", premier, code.substring(3, 5));
	}
}
