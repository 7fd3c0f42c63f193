// Stand-in for the ELM327 Bluetooth adapter (a device, not rebuilt): it answers the app's commands
// as an ELM327 does, from the car that it is plugged into (Voiture), each answer whole and late.
package elm327;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

public class Elm327 {

	/** L'adaptateur que sert le socket de remplacement ; null : aucun ne repond. */
	public static volatile Elm327 actif;

	/** Delais de reponse : une commande AT, une requete OBD (l'ELM attend d'autres ECU). */
	public static volatile int delai_at_ms = 5;
	public static volatile int delai_obd_ms = 150;

	private static final String[] NOMS_PROTOCOLES = { "AUTOMATIQUE", "SAE J1850 PWM", "SAE J1850 VPW",
			"ISO 9141-2", "ISO 14230-4 (KWP 5BAUD)", "ISO 14230-4 (KWP FAST)", "ISO 15765-4 (CAN 11/500)",
			"ISO 15765-4 (CAN 29/500)", "ISO 15765-4 (CAN 11/250)", "ISO 15765-4 (CAN 29/250)",
			"SAE J1939 (CAN 29/250)" };

	public final Voiture voiture;
	/** Les commandes recues, dans l'ordre. */
	public final List<String> commandes = Collections.synchronizedList(new ArrayList<String>());

	// Reglages gardes d'une connexion a l'autre, comme un vrai adaptateur
	private boolean echo = true, entetes = false, espaces = true, auto = true;
	/** Le protocole impose par AT SP (0 : recherche automatique). */
	private int impose = 0;

	public Elm327(Voiture voiture) {
		this.voiture = voiture;
	}

	public static Elm327 brancher(Voiture voiture) {
		actif = new Elm327(voiture);
		return actif;
	}

	/** La reponse entiere a une commande : echo, lignes, puis "\r\r>". */
	synchronized String repondre(String commande) {
		commandes.add(commande);
		String c = commande.replace(" ", "").toUpperCase();
		boolean at = c.startsWith("AT");
		List<String> lignes = at ? at(c.substring(2)) : obd(c);
		StringBuilder reponse = new StringBuilder();
		if (echo)
			reponse.append(commande).append("\r");
		for (String ligne : lignes)
			reponse.append(at || (espaces && !voiture.identite.contains("MPM")) ? ligne : ligne.replace(" ", "")).append("\r");
		return reponse.append("\r>").toString();
	}

	private List<String> at(String c) {
		List<String> lignes = new ArrayList<String>();
		if (c.equals("Z") || c.equals("WS")) {
			echo = true;
			entetes = false;
			espaces = true;
			lignes.add(voiture.identite);
		} else if (c.equals("I"))
			lignes.add(voiture.identite);
		else if (c.equals("DPN"))
			lignes.add((auto ? "A" : "") + Integer.toHexString(voiture.protocole).toUpperCase());
		else if (c.equals("DP"))
			lignes.add((auto ? "AUTO, " : "") + NOMS_PROTOCOLES[voiture.protocole]);
		else {
			if (c.startsWith("SP")) {
				auto = c.equals("SP0") || c.startsWith("SPA");
				impose = auto ? 0 : Integer.parseInt(c.substring(2), 16);
			}
			else if (c.matches("[EHS][01]")) {
				boolean on = c.charAt(1) == '1';
				if (c.charAt(0) == 'E')
					echo = on;
				else if (c.charAt(0) == 'H')
					entetes = on;
				else
					espaces = on;
			}
			lignes.add("OK");
		}
		return lignes;
	}

	private List<String> obd(String c) {
		List<String> lignes = new ArrayList<String>();
		if (!c.matches("([0-9A-F]{2})+")) {
			lignes.add("?");
			return lignes;
		}
		// Un protocole impose qui n'est pas celui de la voiture : rien ne passe
		if (impose != 0 && impose != voiture.protocole) {
			lignes.add(can() ? "CAN ERROR" : "UNABLE TO CONNECT");
			return lignes;
		}
		String mode = c.substring(0, 2);
		int pid = c.length() >= 4 ? Integer.parseInt(c.substring(2, 4), 16) : -1;
		String pp = c.length() >= 4 ? c.substring(2, 4) : "";
		String donnees = null;
		if (mode.equals("01") && pid >= 0) {
			if (pid % 0x20 == 0)
				donnees = "41 " + pp + " " + bitmap(pid);
			else if (pid == 1)
				donnees = String.format("41 01 %02X 07 E5 00", (voiture.mil ? 0x80 : 0) | voiture.stockes.size());
			else if (voiture.mode01.containsKey(pid))
				donnees = "41 " + pp + " " + voiture.mode01.get(pid);
		} else if (mode.equals("02") && pid >= 0) {
			if (pid == 2)
				donnees = "42 02 " + (voiture.gel.isEmpty() ? "00 00" : Voiture.octets(voiture.gel));
			else if (voiture.mode02.containsKey(pid))
				donnees = "42 " + pp + " " + voiture.mode02.get(pid);
		} else if (mode.equals("03"))
			return codes("43", voiture.stockes);
		else if (mode.equals("07"))
			return codes("47", voiture.en_attente);
		else if (mode.equals("0A"))
			return codes("4A", voiture.permanents);
		else if (mode.equals("04")) {
			voiture.stockes.clear();
			voiture.en_attente.clear();
			voiture.gel = "";
			voiture.mode02.clear();
			voiture.mil = false;
			donnees = "44";
		}
		if (donnees == null)
			lignes.add("NO DATA");
		else
			lignes.addAll(trame(donnees));
		return lignes;
	}

	/** PID base+1 a base+32 : bit 7 du premier octet pour base+1 ; base+32 dit qu'une suite existe. */
	private String bitmap(int base) {
		long bits = 0;
		for (int i = 1; i <= 32; i++) {
			int pid = base + i;
			boolean present = pid == 1 || voiture.mode01.containsKey(pid)
					|| (i == 32 && voiture.mode01.higherKey(pid) != null);
			if (present)
				bits |= 1L << (32 - i);
		}
		return String.format("%02X %02X %02X %02X", bits >> 24 & 0xFF, bits >> 16 & 0xFF, bits >> 8 & 0xFF, bits & 0xFF);
	}

	/** En CAN, le nombre de codes puis les paires ; ailleurs trois paires par ligne, completees de 00 00. */
	private List<String> codes(String service, List<String> codes) {
		if (can()) {
			StringBuilder donnees = new StringBuilder(service + String.format(" %02X", codes.size()));
			for (String code : codes)
				donnees.append(" ").append(Voiture.octets(code));
			return trame(donnees.toString());
		}
		List<String> lignes = new ArrayList<String>();
		for (int i = 0; i == 0 || i < codes.size(); i += 3) {
			StringBuilder ligne = new StringBuilder(service);
			for (int j = i; j < i + 3; j++)
				ligne.append(" ").append(j < codes.size() ? Voiture.octets(codes.get(j)) : "00 00");
			lignes.add(ligne.toString());
		}
		return lignes;
	}

	private boolean can() {
		return voiture.protocole >= 6 && voiture.protocole <= 9;
	}

	/**
	 * Une reponse en CAN telle que l'ELM327 l'ecrit : sans entetes, au-dela de 7 octets, la longueur
	 * puis les lignes "0:", "1:"... ; avec entetes, l'id de l'ECU et les trames ISO 15765 (0x, 1x, 2x).
	 */
	private List<String> trame(String donnees) {
		List<String> lignes = new ArrayList<String>();
		String[] octets = donnees.split(" ");
		int n = octets.length;
		if (!can() || (n <= 7 && !entetes)) {
			lignes.add(donnees);
			return lignes;
		}
		String id = (voiture.protocole == 6 || voiture.protocole == 8) ? "7E8 " : "18 DA F1 10 ";
		if (n <= 7) {
			lignes.add(id + String.format("%02X ", n) + donnees);
			return lignes;
		}
		lignes.add(entetes ? id + String.format("1%X %02X %s", n >> 8, n & 0xFF, suite(octets, 0, 6))
				: String.format("%03X", n));
		if (!entetes)
			lignes.add("0: " + suite(octets, 0, 6));
		for (int k = 1, debut = 6; debut < n; k++, debut += 7)
			lignes.add(entetes ? id + String.format("2%X ", k % 16) + suite(octets, debut, 7)
					: String.format("%X: ", k % 16) + suite(octets, debut, 7));
		return lignes;
	}

	/** nb octets a partir de debut, completes de 00 en fin de message. */
	private static String suite(String[] octets, int debut, int nb) {
		StringBuilder texte = new StringBuilder();
		for (int i = debut; i < debut + nb; i++)
			texte.append(i == debut ? "" : " ").append(i < octets.length ? octets[i] : "00");
		return texte.toString();
	}

	/**
	 * Une connexion Bluetooth a l'adaptateur : ce que l'app ecrit lui arrive, ses reponses reviennent
	 * par le flux d'entree, chacune disponible seulement apres son delai.
	 */
	static class Liaison {
		private Elm327 adaptateur;
		private boolean fermee = false;
		private final LinkedList<byte[]> reponses = new LinkedList<byte[]>();
		private final LinkedList<Long> instants = new LinkedList<Long>();
		private int lus = 0;
		private long dernier = 0;
		private final StringBuilder commande = new StringBuilder();

		synchronized void connecter() throws IOException {
			if (fermee || Elm327.actif == null)
				throw new IOException("read failed, socket might closed or timeout");
			adaptateur = Elm327.actif;
		}

		synchronized void fermer() {
			fermee = true;
			notifyAll();
		}

		private synchronized void ecrire(int octet) throws IOException {
			if (fermee || adaptateur == null)
				throw new IOException("socket closed");
			if (octet != '\r') {
				commande.append((char) octet);
				return;
			}
			if (commande.length() == 0)
				return;
			String texte = commande.toString();
			commande.setLength(0);
			long delai = texte.replace(" ", "").toUpperCase().startsWith("AT") ? delai_at_ms : delai_obd_ms;
			dernier = Math.max(dernier, System.nanoTime() + delai * 1000000L);
			reponses.add(adaptateur.repondre(texte).getBytes());
			instants.add(dernier);
			notifyAll();
		}

		/** Les octets deja arrives, dans l'ordre. */
		private synchronized int disponibles() throws IOException {
			if (fermee)
				throw new IOException("socket closed");
			int nb = 0;
			long maintenant = System.nanoTime();
			for (int i = 0; i < reponses.size() && instants.get(i) <= maintenant; i++)
				nb += reponses.get(i).length - (i == 0 ? lus : 0);
			return nb;
		}

		private synchronized int lire(byte[] b, int off, int len) throws IOException {
			try {
				while (!fermee && disponibles() == 0) {
					long attente = instants.isEmpty() ? 0 : (instants.getFirst() - System.nanoTime()) / 1000000L;
					wait(Math.max(1, attente));
				}
			} catch (InterruptedException e) {
				throw new IOException(e);
			}
			if (fermee)
				return -1;
			int nb = 0;
			while (nb < len && disponibles() > 0) {
				byte[] tete = reponses.getFirst();
				b[off + nb++] = tete[lus++];
				if (lus == tete.length) {
					reponses.removeFirst();
					instants.removeFirst();
					lus = 0;
				}
			}
			return nb;
		}

		final InputStream entree = new InputStream() {
			@Override
			public int read() throws IOException {
				byte[] b = new byte[1];
				return lire(b, 0, 1) < 0 ? -1 : b[0] & 0xFF;
			}

			@Override
			public int read(byte[] b, int off, int len) throws IOException {
				return lire(b, off, len);
			}

			@Override
			public int available() throws IOException {
				return disponibles();
			}

			@Override
			public void close() {
				fermer();
			}
		};

		final OutputStream sortie = new OutputStream() {
			@Override
			public void write(int b) throws IOException {
				ecrire(b);
			}

			@Override
			public void close() {
				fermer();
			}
		};
	}
}
