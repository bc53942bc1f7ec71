/*
 * No panel window is ever drawn. The binder only logs each call in chamadas and reports scroll
 * progress and attach status back through the callback binder. Codes it does not recognise are
 * logged as "desconhecida" and still return true. instalar wires bindService through Robolectric's
 * Application shadow, so no service lifecycle runs: binding to the overlay intent hands back the
 * given binder directly.
 */
package com.bravenex.emerald;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.ServiceInfo;
import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;
import android.view.WindowManager;

import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Method;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.List;

/**
 * Stand-in for the overlay service of the search app (the feed to the left of the home screen):
 * the binder its WINDOW_OVERLAY service hands out. It reads the calls that FeedGoogle writes
 * (window attached with its Bundle, scroll start/progress/end, open, close, has-content,
 * activity state, window detached) and answers through the callback binder it is given: the
 * scroll progress of its panel and its status. {@link #instalar} plays the package manager and
 * the system: the service resolves for the overlay intent of its package, and bindService hands
 * this binder to whoever binds it.
 */
final class OverlayFicticio extends Binder {

    static final String ACAO = "com.android.launcher3.WINDOW_OVERLAY";
    static final String OVERLAY = "com.google.android.libraries.launcherclient.ILauncherOverlay";
    static final String OVERLAY_CB =
            "com.google.android.libraries.launcherclient.ILauncherOverlayCallback";

    /** As chamadas recebidas, em ordem (ex.: "rolar 0.5"). */
    final List<String> chamadas = new CopyOnWriteArrayList<>();
    /** O que a janela anexada trouxe. */
    Bundle janela;
    int estado;
    float progresso;
    boolean anexado;
    /** Se o feed tem conteúdo para mostrar. */
    boolean conteudo = true;
    private IBinder retorno;

    OverlayFicticio() {
        attachInterface(null, OVERLAY);
    }

    @Override
    protected boolean onTransact(int code, Parcel data, Parcel reply, int flags)
            throws RemoteException {
        if (code < FIRST_CALL_TRANSACTION || code > LAST_CALL_TRANSACTION)
            return super.onTransact(code, data, reply, flags);
        data.enforceInterface(OVERLAY);
        switch (code - FIRST_CALL_TRANSACTION) {
            case 0: chamadas.add("iniciarRolagem"); break;
            case 1: {
                float p = data.readFloat();
                chamadas.add("rolar " + p);
                rolarPara(p);
                break;
            }
            case 2:
                chamadas.add("terminarRolagem");
                // solto no meio do caminho: o painel assenta no lado mais perto
                rolarPara(progresso >= 0.5f ? 1f : 0f);
                break;
            case 4:
                chamadas.add("desanexar " + data.readInt());
                anexado = false;
                retorno = null;
                break;
            case 5:
                chamadas.add("fechar " + data.readInt());
                rolarPara(0f);
                break;
            case 8:
                chamadas.add("abrir " + data.readInt());
                rolarPara(1f);
                break;
            case 12:
                chamadas.add("temConteudo");
                reply.writeNoException();
                reply.writeInt(conteudo ? 1 : 0);
                break;
            case 13: {
                janela = data.readInt() != 0 ? data.readBundle(getClass().getClassLoader()) : null;
                retorno = data.readStrongBinder();
                WindowManager.LayoutParams lp = janela == null ? null
                        : janela.getParcelable("layout_params", WindowManager.LayoutParams.class);
                // sem o token da janela do launcher o painel não tem onde se pendurar
                anexado = lp != null && lp.token != null;
                chamadas.add("anexar");
                avisar(2, p -> p.writeInt(anexado ? 1 : 0));
                break;
            }
            case 15:
                estado = data.readInt();
                chamadas.add("estado " + estado);
                break;
            default:
                chamadas.add("desconhecida " + code);
        }
        return true;
    }

    /** O usuário aperta Voltar na janela do painel aberto: ele se fecha. */
    void voltar() {
        rolarPara(0f);
    }

    private void rolarPara(float p) {
        progresso = p;
        avisar(1, q -> q.writeFloat(p));
    }

    /**
     * Replies are one-way and dropped while no callback binder is attached. A failed transact
     * makes the binder forget its callback, so later progress updates are silently lost until the
     * next attach.
     */
    private void avisar(int code, FeedGoogle.Args args) {
        if (retorno == null) return;
        Parcel p = Parcel.obtain();
        try {
            p.writeInterfaceToken(OVERLAY_CB);
            args.escrever(p);
            retorno.transact(code, p, null, FLAG_ONEWAY);
        } catch (RemoteException e) {
            retorno = null;
        } finally {
            p.recycle();
        }
    }

    /**
     * Instala no PackageManager o pacote com o serviço do overlay (ação e esquema "app") e faz
     * o bindService do launcher para esse pacote receber {@code servico}.
     */
    static ComponentName instalar(String pkg, IBinder servico) {
        Application app = RuntimeEnvironment.getApplication();
        ComponentName cn = new ComponentName(pkg, pkg + ".OverlayService");
        ApplicationInfo ai = new ApplicationInfo();
        ai.packageName = pkg;
        ai.enabled = true;
        AppsFicticios.instalarPacote(ai);
        ServiceInfo si = new ServiceInfo();
        si.packageName = pkg;
        si.name = cn.getClassName();
        si.applicationInfo = ai;
        si.exported = true;
        si.enabled = true;
        shadowOf(app.getPackageManager()).addOrUpdateService(si);
        IntentFilter f = new IntentFilter(ACAO);
        f.addDataScheme("app");
        shadowOf(app.getPackageManager()).addIntentFilterForService(cn, f);
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
                pedido(app, pkg), cn, servico);
        return cn;
    }

    /** O intent com que o launcher liga o pacote (o mesmo que ele monta). */
    static Intent pedido(Context c, String pkg) {
        try {
            Method m = FeedGoogle.class.getDeclaredMethod("intent", Context.class, String.class);
            m.setAccessible(true);
            return (Intent) m.invoke(null, c, pkg);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }
}
