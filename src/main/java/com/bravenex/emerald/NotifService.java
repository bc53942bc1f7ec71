package com.bravenex.emerald;

import android.app.Notification;
import android.os.Handler;
import android.os.Looper;
import android.service.notification.NotificationListenerService;
import android.service.notification.StatusBarNotification;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** Conta as notificações ativas por app para os badges dos atalhos. */
public class NotifService extends NotificationListenerService {

    /** Quem redesenha badges quando as contagens mudam. */
    interface Ouvinte { void notificacoesMudaram(); }

    /**
     * Replaced only on the main thread through the posted Runnable.
     */
    static final Map<String, Integer> contagens = new HashMap<>();
    static final List<Ouvinte> ouvintes = new ArrayList<>();
    static boolean conectado;

    /** Número de notificações ativas do pacote (0 se nenhuma). */
    static int contagem(String pacote) {
        Integer n = contagens.get(pacote);
        return n == null ? 0 : n;
    }

    @Override public void onListenerConnected() {
        conectado = true;
        recontar();
    }

    @Override public void onListenerDisconnected() {
        conectado = false;
        // Emptied so every badge drops to zero while disconnected.
        contagens.clear();
        avisar();
    }

    /** Nada de guardar objetos: só o número, recontado inteiro a cada
     *  evento. */
    @Override public void onNotificationPosted(StatusBarNotification sbn) {
        recontar();
    }

    @Override public void onNotificationRemoved(StatusBarNotification sbn) {
        recontar();
    }

    /** Recontagem completa; notificações em andamento e os RESUMOS de grupo
     *  ficam de fora. */
    private void recontar() {
        // Built apart and swapped in whole, so readers never see a half-done count.
        final Map<String, Integer> novas = new HashMap<>();
        try {
            StatusBarNotification[] ativas = getActiveNotifications();
            if (ativas != null) for (StatusBarNotification sbn : ativas) {
                Notification n = sbn.getNotification();
                if (sbn.isOngoing()) continue;
                if ((n.flags & Notification.FLAG_GROUP_SUMMARY) != 0) continue;
                String pkg = sbn.getPackageName();
                // A notification with number 5 adds 5, and one with 0 still adds 1.
                int qt = Math.max(1, n.number);           // sem contador = conta 1
                Integer atual = novas.get(pkg);
                novas.put(pkg, (atual == null ? 0 : atual) + qt);
            }
        } catch (Exception ignore) { } // falha na leitura: publica o que foi contado
        // Publica na thread principal, onde contagens é lida e os ouvintes
        // redesenham.
        main.post(new Runnable() { @Override public void run() {
            contagens.clear();
            contagens.putAll(novas);
            avisar();
        }});
    }

    private static final Handler main = new Handler(Looper.getMainLooper());

    private static void avisar() {
        // Iterates a copy so a listener may add or remove itself during the callback.
        for (Ouvinte o : new ArrayList<>(ouvintes)) o.notificacoesMudaram();
    }
}
