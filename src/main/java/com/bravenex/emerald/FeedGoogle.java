/*
 * Binds to an overlay service offered by the PONTE or GOOGLE package and drives it through raw
 * Binder transactions. conectar queues the packages, PONTE first when it resolves, and proxima
 * binds the first one that works. onServiceConnected routes on the interface descriptor: a BRIDGE
 * binder is asked for the overlay binder through a callback, while an OVERLAY binder is used
 * directly. Once the window has a token, enviarJanela registers a callback whose scroll and status
 * calls are posted to the main thread and passed to the Ouvinte. Every outgoing call goes through
 * chamar, which does nothing while overlay is null.
 */
package com.bravenex.emerald;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.net.Uri;
import android.os.Binder;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Parcel;
import android.os.Process;
import android.os.RemoteException;
import android.util.Log;
import android.view.WindowManager;

/**
 * The class is itself the ServiceConnection, so unbindService(this) releases exactly the binding
 * that bindService(…, this, …) made.
 */
final class FeedGoogle implements ServiceConnection {

    static final String GOOGLE = "com.google.android.googlequicksearchbox";
    static final String PONTE = "amirz.aidlbridge";

    private static final String ACAO = "com.android.launcher3.WINDOW_OVERLAY";
    private static final int PROTOCOLO = 8;

    private static final String OVERLAY =
            "com.google.android.libraries.launcherclient.ILauncherOverlay";
    private static final String OVERLAY_CB =
            "com.google.android.libraries.launcherclient.ILauncherOverlayCallback";
    private static final String BRIDGE = "amirz.aidlbridge.IBridge";
    private static final String BRIDGE_CB = "amirz.aidlbridge.IBridgeCallback";

    /**
     * The remote side dispatches on these numbers alone, so each offset from
     * FIRST_CALL_TRANSACTION must match what that side expects.
     */
    private static final int START_SCROLL = IBinder.FIRST_CALL_TRANSACTION;
    private static final int ON_SCROLL = IBinder.FIRST_CALL_TRANSACTION + 1;
    private static final int END_SCROLL = IBinder.FIRST_CALL_TRANSACTION + 2;
    private static final int WINDOW_DETACHED = IBinder.FIRST_CALL_TRANSACTION + 4;
    private static final int CLOSE_OVERLAY = IBinder.FIRST_CALL_TRANSACTION + 5;
    private static final int WINDOW_ATTACHED2 = IBinder.FIRST_CALL_TRANSACTION + 13;
    private static final int OPEN_OVERLAY = IBinder.FIRST_CALL_TRANSACTION + 8;
    private static final int HAS_CONTENT = IBinder.FIRST_CALL_TRANSACTION + 12;
    private static final int SET_STATE = IBinder.FIRST_CALL_TRANSACTION + 15;

    /**
     * Used both for bindService and as the int argument sent to the bridge in pedirAPonte.
     */
    private static final int FLAGS = Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT;

    interface Ouvinte {
        void feedPronto(boolean pronto);

        void feedRolou(float progresso);
    }

    final Activity act;
    final Ouvinte ouvinte;
    /**
     * Binder callbacks arrive on binder threads; every state change they cause is posted here so
     * fields are only touched on the main thread.
     */
    final Handler main = new Handler(Looper.getMainLooper());

    /**
     * Last position reported by the overlay callback; aberto reads it.
     */
    float progresso;

    boolean pronto;

    /**
     * True only between a successful bindService and the next desligar, so unbindService is never
     * called without a binding.
     */
    boolean ligado;
    IBinder overlay;

    /**
     * Keeps START_SCROLL and END_SCROLL paired: repeated comecarPuxar or soltar calls send
     * nothing.
     */
    boolean rolando;

    /** Ordem de tentativas: ponte primeiro. */
    private String[] fila;
    /**
     * Index of the next entry of fila that proxima will try.
     */
    private int tentativa;

    /**
     * Combined by enviarEstado into a bit mask, so each setter resends both flags.
     */
    boolean iniciada;
    boolean retomada;

    FeedGoogle(Activity act, Ouvinte ouvinte) {
        this.act = act;
        this.ouvinte = ouvinte;
    }

    /** Algum oferecedor existe. */
    static boolean disponivel(Context ctx) {
        return resolve(ctx, GOOGLE) || resolve(ctx, PONTE);
    }

    static boolean temPonte(Context ctx) {
        return resolve(ctx, PONTE);
    }

    private static boolean resolve(Context ctx, String pkg) {
        return ctx.getPackageManager().resolveService(intent(ctx, pkg), 0) != null;
    }

    private static Intent intent(Context ctx, String pkg) {
        Uri dados = Uri.parse("app://" + ctx.getPackageName() + ":" + Process.myUid())
                .buildUpon()
                .appendQueryParameter("v", String.valueOf(PROTOCOLO))
                .appendQueryParameter("cv", "17")
                .build();
        return new Intent(ACAO).setPackage(pkg).setData(dados);
    }

    /**
     * Rebuilds the queue from scratch, so calling it again, as onBindingDied does, restarts the
     * attempts from PONTE.
     */
    void conectar() {
        fila = temPonte(act)
                ? new String[]{PONTE, GOOGLE}
                : new String[]{GOOGLE};
        tentativa = 0;
        proxima();
    }

    /**
     * Releases any earlier binding first; unresolvable packages and a SecurityException move on to
     * the next entry. If PONTE resolves but bindService returns false, GOOGLE is tried; when the
     * queue runs out the listener hears not ready.
     */
    private void proxima() {
        desligar();
        while (tentativa < fila.length) {
            String alvo = fila[tentativa++];
            if (!resolve(act, alvo)) continue;
            try {
                if (act.bindService(intent(act, alvo), this, FLAGS)) {
                    ligado = true;
                    return;
                }
            } catch (SecurityException e) {
                Log.w("Emerald", "feed recusado por " + alvo, e);
            }
        }
        mudarPronto(false);
    }

    private void desligar() {
        if (ligado) {
            try {
                act.unbindService(this);
            } catch (IllegalArgumentException ignorado) {
            }
            ligado = false;
        }
        overlay = null;
    }

    /**
     * Pending reconnects are dropped first so a delayed conectar cannot run after teardown. pronto
     * is cleared without notifying the listener.
     */
    void destruir() {
        main.removeCallbacksAndMessages(null);
        if (overlay != null) {
            // Sends 1 when the activity is only being recreated for a configuration change,
            // otherwise 0.
            chamar(WINDOW_DETACHED, p -> p.writeInt(act.isChangingConfigurations() ? 1 : 0));
        }
        desligar();
        pronto = false;
    }

    // -- ServiceConnection --------------------------------------------------

    @Override
    public void onServiceConnected(ComponentName nome, IBinder service) {
        try {
            String desc = service == null ? null : service.getInterfaceDescriptor();
            if (BRIDGE.equals(desc)) {
                pedirAPonte(service);
            } else if (OVERLAY.equals(desc)) {
                receber(service);
            } else {
                Log.w("Emerald", "feed: interface desconhecida " + desc);
                // An unknown interface counts as a failed attempt and the next package is tried.
                proxima();
            }
        } catch (RemoteException e) {
            Log.w("Emerald", "feed: falhou", e);
            proxima();
        }
    }

    @Override
    public void onNullBinding(ComponentName nome) {
        Log.w("Emerald", "feed: recusado por " + nome);
        proxima();
    }

    /**
     * The binding itself is kept, so the system can deliver onServiceConnected again if the
     * service comes back.
     */
    @Override
    public void onServiceDisconnected(ComponentName nome) {
        overlay = null;
        mudarPronto(false);
    }

    @Override
    public void onBindingDied(ComponentName nome) {
        // Reconecta após 1,5 s se a atividade ainda existir.
        main.postDelayed(() -> {
            // proxima inside conectar unbinds the dead binding before binding again.
            if (!act.isDestroyed()) conectar();
        }, 1500);
    }

    // -- Ponte --------------------------------------------------------------

    private void pedirAPonte(IBinder bridge) throws RemoteException {
        // Bridge callback: the first code delivers the overlay binder, the second says the overlay
        // is gone.
        Binder retorno = new Binder() {
            @Override
            protected boolean onTransact(int code, Parcel data, Parcel reply, int flags)
                    throws RemoteException {
                if (code == IBinder.FIRST_CALL_TRANSACTION) {
                    data.enforceInterface(BRIDGE_CB);
                    // The optional ComponentName is parsed only to advance the parcel to the
                    // binder that follows it.
                    if (data.readInt() != 0) ComponentName.CREATOR.createFromParcel(data);
                    IBinder s = data.readStrongBinder();
                    main.post(() -> receber(s));
                    return true;
                }
                if (code == IBinder.FIRST_CALL_TRANSACTION + 1) {
                    data.enforceInterface(BRIDGE_CB);
                    main.post(() -> {
                        overlay = null;
                        mudarPronto(false);
                    });
                    return true;
                }
                return super.onTransact(code, data, reply, flags);
            }
        };
        // Attaching the descriptor makes getInterfaceDescriptor on this binder return BRIDGE_CB.
        retorno.attachInterface(null, BRIDGE_CB);

        Parcel a = Parcel.obtain();
        try {
            a.writeInterfaceToken(BRIDGE);
            a.writeStrongBinder(retorno);
            a.writeInt(FLAGS);
            // One-way call with no reply; the answer comes back through retorno.
            bridge.transact(IBinder.FIRST_CALL_TRANSACTION, a, null, IBinder.FLAG_ONEWAY);
        } finally {
            a.recycle();
        }
    }

    // -- Overlay ------------------------------------------------------------

    private void receber(IBinder s) {
        overlay = s;
        // Before the window is attached the overlay is only stored, and enviarJanela has to be
        // called later.
        if (act.getWindow().getDecorView().isAttachedToWindow()) {
            enviarJanela();
        }
    }

    void enviarJanela() {
        if (overlay == null) return;

        WindowManager.LayoutParams wa = act.getWindow().getAttributes();
        // Without a window token the overlay cannot attach, so nothing is sent.
        if (wa.token == null) return;

        Binder cb = new Binder() {
            @Override
            protected boolean onTransact(int code, Parcel data, Parcel reply, int flags)
                    throws RemoteException {
                if (code == IBinder.FIRST_CALL_TRANSACTION) {
                    data.enforceInterface(OVERLAY_CB);
                    float pos = data.readFloat();
                    main.post(() -> {
                        progresso = pos;
                        ouvinte.feedRolou(pos);
                    });
                    return true;
                }
                if (code == IBinder.FIRST_CALL_TRANSACTION + 1) {
                    data.enforceInterface(OVERLAY_CB);
                    int s = data.readInt();
                    main.post(() -> aoMudarStatus(s));
                    return true;
                }
                return super.onTransact(code, data, reply, flags);
            }
        };
        cb.attachInterface(null, OVERLAY_CB);

        Bundle b = new Bundle();
        b.putParcelable("layout_params", wa);
        b.putParcelable("configuration", act.getResources().getConfiguration());
        b.putInt("client_options", 1);
        // The leading 1 marks the Bundle as present before its contents are written, followed by
        // the callback binder.
        chamar(WINDOW_ATTACHED2, p -> {
            p.writeInt(1);
            b.writeToParcel(p, 0);
            p.writeStrongBinder(cb);
        });
        // The current started and resumed flags are sent right after attaching, so the overlay
        // does not wait for the next change.
        enviarEstado();
    }

    private void aoMudarStatus(int status) {
        // Only bit 0 matters: status 3 leads to a content query, status 2 means not ready.
        if ((status & 1) == 0) {
            mudarPronto(false);
            return;
        }
        // Consulta HasContent fora da thread principal.
        final IBinder alvo = overlay;
        // HAS_CONTENT is a blocking call (flags 0) that waits for a reply, hence the separate
        // thread.
        new Thread(() -> {
            boolean c = temConteudo(alvo);
            main.post(() -> {
                if (overlay == alvo) mudarPronto(c);
            });
        }, "feed").start();
    }

    /**
     * Returns false for a null binder and for any failure, so a broken overlay reads as having no
     * content.
     */
    private static boolean temConteudo(IBinder s) {
        if (s == null) return false;
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try {
            data.writeInterfaceToken(OVERLAY);
            s.transact(HAS_CONTENT, data, reply, 0);
            // Rethrows an exception sent by the remote side, which the catch below turns into
            // false.
            reply.readException();
            return reply.readInt() != 0;
        } catch (Exception e) {
            return false;
        } finally {
            data.recycle();
            reply.recycle();
        }
    }

    /**
     * The listener is called only on an actual change, so repeated failures report not ready once.
     */
    private void mudarPronto(boolean v) {
        if (v == pronto) return;
        pronto = v;
        ouvinte.feedPronto(v);
    }

    /**
     * All calls are one-way; a RemoteException means the binder is dead, so the overlay is dropped
     * and the listener hears not ready.
     */
    private void chamar(int code, Args args) {
        if (overlay == null) return;
        Parcel p = Parcel.obtain();
        try {
            p.writeInterfaceToken(OVERLAY);
            if (args != null) args.escrever(p);
            overlay.transact(code, p, null, IBinder.FLAG_ONEWAY);
        } catch (RemoteException e) {
            // Binder morto: descarta o overlay.
            overlay = null;
            mudarPronto(false);
        } finally {
            p.recycle();
        }
    }

    // -- Estado -------------------------------------------------------------

    void iniciada(boolean v) {
        iniciada = v;
        enviarEstado();
    }

    void retomada(boolean v) {
        retomada = v;
        enviarEstado();
    }

    private void enviarEstado() {
        // iniciada sets bit 1 and retomada bit 2: started and resumed gives 3, started only gives
        // 1.
        final int state = (iniciada ? 1 : 0)
                | (retomada ? 2 : 0);
        chamar(SET_STATE, p -> p.writeInt(state));
    }

    // -- Interação ----------------------------------------------------------

    void comecarPuxar() {
        if (rolando) return;
        rolando = true;
        chamar(START_SCROLL, null);
    }

    /** @param x 0 fechado, 1 aberto. */
    void puxar(float x) {
        // Clamped to [0, 1]: 1.4 is sent as 1 and -0.2 as 0.
        final float v = Math.max(0f, Math.min(1f, x));
        chamar(ON_SCROLL, p -> p.writeFloat(v));
    }

    void soltar() {
        if (!rolando) return;
        rolando = false;
        chamar(END_SCROLL, null);
    }

    void abrir(boolean animado) {
        chamar(OPEN_OVERLAY, p -> p.writeInt(animado ? 1 : 0));
    }

    void fechar(boolean animado) {
        chamar(CLOSE_OVERLAY, p -> p.writeInt(animado ? 1 : 0));
    }

    boolean aberto() {
        // A small margin above zero counts as closed: progress 0.005 gives false.
        return progresso > 0.01f;
    }

    /**
     * Writes the call's arguments after chamar has written the interface token; null means the
     * call has no arguments.
     */
    interface Args {
        void escrever(Parcel p);
    }
}
