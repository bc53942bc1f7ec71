/*
 * Each player's session callback cycles tracks and play state and pushes every change to the
 * Robolectric controller by hand. The nested shadows gate session listing and route transport
 * commands.
 */
package com.bravenex.emerald;

import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.graphics.Bitmap;
import android.media.MediaMetadata;
import android.media.session.MediaController;
import android.media.session.MediaSession;
import android.media.session.MediaSessionManager;
import android.media.session.PlaybackState;
import android.os.SystemClock;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowMediaController;
import org.robolectric.shadows.ShadowMediaSessionManager;

import java.util.ArrayList;
import java.util.List;

/**
 * Um app de música ("Música", com.exemplo.musica) tocando uma lista de faixas numa
 * MediaSession de verdade: o callback da sessão troca a faixa e o estado (anterior,
 * tocar/pausar, próxima) e publica título, artista, capa e duração. Junto, as duas partes do
 * sistema que o Robolectric deixa de fora: o serviço de sessões que só entrega as sessões a
 * quem tem acesso às notificações, e o envio dos comandos do controle à sessão.
 */
final class PlayerFicticio {

    static final List<PlayerFicticio> tocando = new ArrayList<>();

    final MediaSession sessao;
    final MediaController controle;
    final String[][] faixas;       // {título, artista, duração em segundos, cor da capa ("" sem capa)}
    int faixa;
    int estado = PlaybackState.STATE_PAUSED;

    final MediaSession.Callback comandos = new MediaSession.Callback() {
        @Override public void onPlay() { estado = PlaybackState.STATE_PLAYING; publicar(); }
        @Override public void onPause() { estado = PlaybackState.STATE_PAUSED; publicar(); }
        @Override public void onSkipToNext() { faixa = (faixa + 1) % faixas.length; publicar(); }
        @Override public void onSkipToPrevious() { faixa = (faixa - 1 + faixas.length) % faixas.length; publicar(); }
    };

    PlayerFicticio(String[]... faixas) {
        Context c = RuntimeEnvironment.getApplication();
        this.faixas = faixas;
        sessao = new MediaSession(c, "musica");
        sessao.setCallback(comandos);
        sessao.setActive(true);
        controle = sessao.getController();
        shadowOf(controle).setPackageName("com.exemplo.musica");
        publicar();
        tocando.add(this);
        shadowOf((MediaSessionManager) c.getSystemService(Context.MEDIA_SESSION_SERVICE)).addController(controle);
    }

    /** A sessão publica a faixa e o estado; o controle do Robolectric recebe o mesmo. */
    void publicar() {
        String[] f = faixas[faixa];
        Bitmap capa = f[3].isEmpty() ? null : Bitmap.createBitmap(32, 32, Bitmap.Config.ARGB_8888);
        if (capa != null) capa.eraseColor((int) Long.parseLong(f[3], 16));
        MediaMetadata md = new MediaMetadata.Builder()
                .putString(MediaMetadata.METADATA_KEY_TITLE, f[0])
                .putString(MediaMetadata.METADATA_KEY_ARTIST, f[1])
                .putLong(MediaMetadata.METADATA_KEY_DURATION, Long.parseLong(f[2]) * 1000)
                .putBitmap(MediaMetadata.METADATA_KEY_ALBUM_ART, capa)
                .build();
        PlaybackState ps = new PlaybackState.Builder()
                .setState(estado, 0, 1f, SystemClock.elapsedRealtime())
                .setActions(PlaybackState.ACTION_PLAY_PAUSE | PlaybackState.ACTION_SKIP_TO_NEXT
                        | PlaybackState.ACTION_SKIP_TO_PREVIOUS)
                .build();
        sessao.setMetadata(md);
        sessao.setPlaybackState(ps);
        ShadowMediaController sc = shadowOf(controle);
        sc.setMetadata(md);
        sc.setPlaybackState(ps);
        sc.executeOnMetadataChanged(md);
        sc.executeOnPlaybackStateChanged(ps);
    }

    /** O serviço de sessões: sem acesso às notificações do componente dado, recusa. */
    @Implements(MediaSessionManager.class)
    public static class Sessoes extends ShadowMediaSessionManager {
        /**
         * Robolectric's own shadow lists sessions without any check. This one throws
         * SecurityException when the component is null or lacks notification listener access, and
         * media-control permission is never considered.
         */
        static void checar(ComponentName quem) {
            NotificationManager nm = RuntimeEnvironment.getApplication().getSystemService(NotificationManager.class);
            if (quem == null || !nm.isNotificationListenerAccessGranted(quem))
                throw new SecurityException("Missing permission to control media.");
        }
        @Implementation @Override
        protected List<MediaController> getActiveSessions(ComponentName quem) {
            checar(quem);
            return super.getActiveSessions(quem);
        }
        @Implementation @Override
        protected void addOnActiveSessionsChangedListener(
                MediaSessionManager.OnActiveSessionsChangedListener l, ComponentName quem) {
            checar(quem);
            super.addOnActiveSessionsChangedListener(l, quem);
        }
    }

    /** Os comandos do controle chegam ao callback da sessão dona dele. */
    @Implements(MediaController.TransportControls.class)
    public static class Comandos {
        @RealObject MediaController.TransportControls real;

        /**
         * Commands run at once on the caller's thread, and a command from a controller that no
         * player owns is dropped. Android instead posts commands to the session's callback through
         * its handler.
         */
        MediaSession.Callback callback() {
            for (PlayerFicticio p : tocando)
                if (p.controle.getTransportControls() == real) return p.comandos;
            return new MediaSession.Callback() { };
        }
        @Implementation protected void play() { callback().onPlay(); }
        @Implementation protected void pause() { callback().onPause(); }
        @Implementation protected void skipToNext() { callback().onSkipToNext(); }
        @Implementation protected void skipToPrevious() { callback().onSkipToPrevious(); }
    }
}
