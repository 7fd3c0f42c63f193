package com.lorvavia.obddiagscan;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import java.time.Duration;
import java.util.ArrayDeque;
import java.util.HashSet;
import java.util.Set;

import org.achartengine.GraphicalView;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import elm327.Elm327;
import elm327.Voiture;

/**
 * Fait tourner l'app sous Robolectric comme sur un telephone : l'ecran de depart, puis chaque
 * ecran qu'un autre ouvre, jusqu'a ce qu'il se ferme. Sert au lanceur et aux tests.
 */
public class Appli {

	public final Elm327 adaptateur;
	private final ArrayDeque<ActivityController<? extends Activity>> pile = new ArrayDeque<ActivityController<? extends Activity>>();

	/** Branche l'adaptateur sur la voiture, l'appaire sous son nom (s'il en a un) et ouvre l'ecran de depart. */
	public Appli(Voiture voiture) {
		adaptateur = Elm327.brancher(voiture);
		Set<BluetoothDevice> appaires = new HashSet<BluetoothDevice>();
		if (!voiture.adaptateur.isEmpty())
			appaires.add(appareil(voiture.adaptateur, "00:1D:A5:00:00:01"));
		shadowOf(BluetoothAdapter.getDefaultAdapter()).setBondedDevices(appaires);
		pile.push(Robolectric.buildActivity(MainActivity.class).setup());
	}

	private static BluetoothDevice appareil(String nom, String adresse) {
		BluetoothDevice appareil = ShadowBluetoothDevice.newInstance(adresse);
		shadowOf(appareil).setName(nom);
		return appareil;
	}

	public Activity ecran() {
		return pile.peek().get();
	}

	@SuppressWarnings("unchecked")
	public <V extends View> V vue(String id) {
		Activity ecran = ecran();
		return (V) ecran.findViewById(ecran.getResources().getIdentifier(id, "id", ecran.getPackageName()));
	}

	/**
	 * Une etape : un id de vue a cliquer, "id=n" pour choisir le n-ieme element d'une liste, le
	 * texte d'un bouton du dialogue qui s'affiche, "back", ou "pause" et "reprise" (l'app quittee
	 * par le bouton d'accueil, puis retrouvee).
	 */
	public void etape(String etape) {
		if (etape.equals("back"))
			ecran().onBackPressed();
		else if (etape.equals("pause"))
			pile.peek().pause().stop();
		else if (etape.equals("reprise"))
			pile.peek().restart().start().resume();
		else if (etape.contains("=")) {
			Spinner liste = vue(etape.substring(0, etape.indexOf('=')));
			liste.setSelection(Integer.parseInt(etape.substring(etape.indexOf('=') + 1)));
		} else if (dialogue() != null && bouton(dialogue(), etape) != null)
			bouton(dialogue(), etape).performClick();
		else if (vue(etape) != null)
			vue(etape).performClick();
		else
			throw new IllegalArgumentException("Etape inconnue sur " + ecran().getClass().getSimpleName() + " : " + etape);
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static Button bouton(AlertDialog dialogue, String texte) {
		for (int quel : new int[] { AlertDialog.BUTTON_POSITIVE, AlertDialog.BUTTON_NEGATIVE, AlertDialog.BUTTON_NEUTRAL }) {
			Button bouton = dialogue.getButton(quel);
			if (bouton != null && bouton.getText().toString().equals(texte))
				return bouton;
		}
		return null;
	}

	/** Le dernier dialogue qui s'affiche, hors progression. */
	public AlertDialog dialogue() {
		AlertDialog dernier = null;
		for (Dialog dialogue : ShadowDialog.getShownDialogs())
			if (dialogue.isShowing() && proprietaire(dialogue) == ecran() && dialogue instanceof AlertDialog && !(dialogue instanceof ProgressDialog))
				dernier = (AlertDialog) dialogue;
		return dernier;
	}

	/** L'ecran qui a cree le dialogue. */
	private static Context proprietaire(Dialog dialogue) {
		Context contexte = dialogue.getContext();
		while (contexte instanceof ContextWrapper && !(contexte instanceof Activity))
			contexte = ((ContextWrapper) contexte).getBaseContext();
		return contexte;
	}

	private boolean progression() {
		for (Dialog dialogue : ShadowDialog.getShownDialogs())
			if (dialogue.isShowing() && proprietaire(dialogue) == ecran() && dialogue instanceof ProgressDialog)
				return true;
		return false;
	}

	/**
	 * Laisse l'app tourner, la boucle principale servie pendant que le temps passe, jusqu'a ce
	 * qu'aucune progression ne s'affiche et que ni l'ecran ni l'adaptateur ne bougent plus pendant
	 * calme_ms, ou au plus borne_ms.
	 */
	public void attendre(long calme_ms, long borne_ms) {
		long debut = System.currentTimeMillis(), change = debut;
		String avant = "";
		while (System.currentTimeMillis() - debut < borne_ms) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
			naviguer();
			String maintenant = texte() + adaptateur.commandes.size();
			if (progression() || !maintenant.equals(avant))
				change = System.currentTimeMillis();
			else if (System.currentTimeMillis() - change >= calme_ms)
				return;
			avant = maintenant;
			try {
				Thread.sleep(50);
			} catch (InterruptedException e) {
				throw new RuntimeException(e);
			}
		}
	}

	/** Laisse l'app tourner jusqu'a ce que l'ecran montre ce texte, au plus borne_ms. */
	public String attendre(String attendu, long borne_ms) {
		long debut = System.currentTimeMillis();
		while (!texte().contains(attendu) && System.currentTimeMillis() - debut < borne_ms)
			attendre(borne_ms, 50);
		return texte();
	}

	/** Ouvre l'ecran qu'un autre demande ; revient a celui du dessous quand un ecran se ferme. */
	private void naviguer() {
		Intent demande = shadowOf(ecran()).getNextStartedActivity();
		if (demande != null) {
			try {
				Class<? extends Activity> classe = Class.forName(demande.getComponent().getClassName()).asSubclass(Activity.class);
				pile.peek().pause();
				pile.push(Robolectric.buildActivity(classe, demande).setup());
			} catch (ClassNotFoundException e) {
				throw new RuntimeException(e);
			}
		} else if (ecran().isFinishing() && pile.size() > 1) {
			ActivityController<? extends Activity> ferme = pile.pop();
			ferme.pause();
			pile.peek().resume();
			ferme.stop().destroy();
		}
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Ce que l'ecran montre : vues par id, listes, graphiques, dialogue et dernier toast. */
	public String texte() {
		StringBuilder texte = new StringBuilder("== " + ecran().getClass().getSimpleName() + "\n");
		vues(ecran().getWindow().getDecorView(), texte);
		AlertDialog dialogue = dialogue();
		if (dialogue != null)
			texte.append("dialogue : ").append(shadowOf(dialogue).getTitle()).append(" / ").append(shadowOf(dialogue).getMessage()).append("\n");
		if (ShadowToast.getTextOfLatestToast() != null)
			texte.append("toast : ").append(ShadowToast.getTextOfLatestToast()).append("\n");
		return texte.toString();
	}

	private static void vues(View vue, StringBuilder texte) {
		String id = (vue.getId() >>> 24) == 0x7f ? nom(vue) : "";
		if (vue instanceof GraphicalView)
			texte.append("graphique : ").append(vue).append("\n");
		else if (vue instanceof Spinner) {
			Spinner liste = (Spinner) vue;
			texte.append(id).append(" :");
			for (int i = 0; liste.getAdapter() != null && i < liste.getAdapter().getCount(); i++)
				texte.append(i == liste.getSelectedItemPosition() ? " [" + liste.getAdapter().getItem(i) + "]" : " (" + liste.getAdapter().getItem(i) + ")");
			texte.append("\n");
		} else if (vue instanceof ListView) {
			// Les lignes telles qu'elles s'affichent
			texte.append(id).append(" :\n");
			for (int i = 0; i < ((ListView) vue).getChildCount(); i++)
				texte.append("  ").append(ligne(((ListView) vue).getChildAt(i))).append("\n");
		} else if (vue instanceof TextView && !id.isEmpty()) {
			texte.append(id).append(" : ").append(((TextView) vue).getText());
			if (vue instanceof CheckBox)
				texte.append(((CheckBox) vue).isChecked() ? " [x]" : " [ ]");
			texte.append("\n");
		} else if (vue instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) vue).getChildCount(); i++)
				vues(((ViewGroup) vue).getChildAt(i), texte);
	}

	private static String nom(View vue) {
		try {
			return vue.getResources().getResourceEntryName(vue.getId());
		} catch (Exception e) {
			return "";
		}
	}

	/** Les textes d'une ligne de liste, cote a cote. */
	private static String ligne(View ligne) {
		if (ligne instanceof TextView)
			return ((TextView) ligne).getText().toString();
		StringBuilder texte = new StringBuilder();
		for (int i = 0; ligne instanceof ViewGroup && i < ((ViewGroup) ligne).getChildCount(); i++)
			texte.append(i == 0 ? "" : " | ").append(ligne(((ViewGroup) ligne).getChildAt(i)));
		return texte.toString();
	}

	/** Ferme tous les ecrans, du dernier au premier. */
	public void fermer() {
		while (!pile.isEmpty())
			pile.pop().pause().stop().destroy();
	}
}
