package app.core.shared.dialogs;

import android.app.AlertDialog;
import android.content.Context;

import app.core.shared.listeners.ActionListener;

/**
 * The app's prompts, notices and confirmations. A question is answered through the ActionListener
 * with 1 for yes and 0 for no or a dismissal, tagged with the prompt's name; an announcement reports
 * its closing as 0; a notice only informs.
 */
public class AppDialogs {
    private Context context;
    private ActionListener listener;

    public AppDialogs(Context context) {
        this(context, null);
    }

    public AppDialogs(Context context, ActionListener listener) {
        this.context = context;
        this.listener = listener;
    }

    private void ask(final String tag, String title, String message) {
        new AlertDialog.Builder(context)
                .setTitle(title)
                .setMessage(message)
                .setPositiveButton("Sí", (dialog, which) -> answer(1, tag))
                .setNegativeButton("No", (dialog, which) -> answer(0, tag))
                .setOnCancelListener(dialog -> answer(0, tag))
                .show();
    }

    private void answer(int action, String tag) {
        if (listener != null)
            listener.onActionReceived(action, tag);
    }

    private void announce(final String tag, String title, String message) {
        new AlertDialog.Builder(context)
                .setTitle(title)
                .setMessage(message)
                .setPositiveButton("Aceptar", (dialog, which) -> answer(0, tag))
                .setOnCancelListener(dialog -> answer(0, tag))
                .show();
    }

    private void inform(String title, String message) {
        new AlertDialog.Builder(context)
                .setTitle(title)
                .setMessage(message)
                .setPositiveButton("Aceptar", null)
                .show();
    }

    public void showMessage(String message) {
        inform(null, message);
    }

    public void showLoginPrompt() {
        inform("Inicia sesión", "Para calificar una serie inicia sesión con tu cuenta desde el menú.");
    }

    /**
     * The one-time notice of the first seen toggle and of the first news or manga visit: where the
     * user's library is kept.
     */
    public void showLibraryNotice() {
        inform("Sincroniza tu cuenta", "Tus favoritos y episodios vistos se guardan en este dispositivo y, con una sesión iniciada, también en tu cuenta.");
    }

    public void linkAccount() {
        ask("linkAccount", "Sincronizar", "¿Quieres subir a tu cuenta la biblioteca guardada en este dispositivo?");
    }

    public void showMarkAllSeenDialog() {
        ask("allAsSeen", "Marcar como vistos", "¿Marcar todos los episodios como vistos?");
    }

    public void showMarkPreviousSeenDialog() {
        ask("previousAsSeen", "Marcar como vistos", "¿Marcar también como vistos los episodios anteriores?");
    }

    public void showContentNotAvailableDialog() {
        ask("contentNotAvaliable", "Contenido PRO", "Este contenido es solo para usuarios PRO. ¿Quieres saber cómo obtenerlo?");
    }

    /** Notices of the catalogue's recent updates: closing one answers 0, which reloads the list. */
    public void showUpdateDetailsNotice() {
        announce("updateDetails", "Novedades", "Se actualizaron los datos de las series y sus episodios.");
    }

    public void showUpdateModeNotice(int updateMode, Context context) {
        announce("updateMode" + updateMode, "Novedades", "Hay actualizaciones recientes en el catálogo.");
    }

    public void showThemeChangePrompt() {
        ask("changeTheme", "Cambiar tema", "¿Cambiar entre el tema claro y el oscuro?");
    }

    public void showMusicPrompt() {
        ask("aboutMusic", "Opening al azar", "¿Ver un opening o ending de serie elegido al azar?");
    }

    public void showLastVideoPrompt(String lastVideo) {
        ask("goToLastVideo", "Continuar viendo", lastVideo);
    }
}
