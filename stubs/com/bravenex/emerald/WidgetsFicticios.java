package com.bravenex.emerald;

import static org.robolectric.Shadows.shadowOf;

import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProviderInfo;
import android.content.ComponentName;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAppWidgetHost;

import java.util.HashSet;
import java.util.Set;

/**
 * Um app que publica widgets, e a parte do serviço de widgets do sistema que o Robolectric
 * deixa de fora (um id novo a cada widget, ligar um id pelo perfil do usuário, abrir a
 * configuração de um widget, apagar um id, a view do widget com o seu id). O app: "Relógio
 * Mundial" (com.exemplo.relogios) instala dois provedores no AppWidgetManager do Robolectric,
 * um sem atividade de configuração e outro com ela.
 * No celular, o sistema leria isso do manifesto do app instalado.
 */
final class WidgetsFicticios {

    static final String PACOTE = "com.exemplo.relogios";

    /** Instala o app e publica os dois provedores; devolve {simples, configuravel}. */
    static AppWidgetProviderInfo[] instalar() {
        AppsFicticios.instalar("Relógio Mundial", PACOTE, 0xFF0277BD, null, null);
        return new AppWidgetProviderInfo[]{
                provedor("Fuso", "Um fuso horário", 110, 40, null),
                provedor("Cidades", "Várias cidades", 250, 110, "Configurar")};
    }

    /** Um provedor com rótulo, tamanho mínimo em dp e, se dada, a atividade de configuração. */
    static AppWidgetProviderInfo provedor(String nome, String rotulo, int minDp, int altDp, String config) {
        ApplicationInfo ai = new ApplicationInfo();
        ai.packageName = PACOTE;
        ai.uid = android.os.Process.myUid();
        ActivityInfo recebedor = new ActivityInfo();
        recebedor.packageName = PACOTE;
        recebedor.name = PACOTE + "." + nome;
        recebedor.nonLocalizedLabel = rotulo;
        recebedor.applicationInfo = ai;
        AppWidgetProviderInfo info = new AppWidgetProviderInfo();
        info.provider = new ComponentName(PACOTE, recebedor.name);
        info.providerInfo = recebedor;
        info.label = rotulo;
        float d = RuntimeEnvironment.getApplication().getResources().getDisplayMetrics().density;
        info.minWidth = Math.round(minDp * d);
        info.minHeight = Math.round(altDp * d);
        if (config != null) info.configure = new ComponentName(PACOTE, PACOTE + "." + config);
        var awm = shadowOf(AppWidgetManager.getInstance(RuntimeEnvironment.getApplication()));
        awm.addInstalledProvider(info);
        awm.addInstalledProvidersForProfile(android.os.Process.myUserHandle(), info);
        return info;
    }

    /** O serviço de widgets: dá um id novo a cada pedido, abre a configuração do provedor do id e apaga ids. */
    @Implements(android.appwidget.AppWidgetHost.class)
    public static class Servico extends ShadowAppWidgetHost {
        static final Set<Integer> apagados = new HashSet<>();
        private static int ultimo;

        @Implementation
        @Override protected int allocateAppWidgetId() { return ++ultimo; }

        @Implementation
        protected void startAppWidgetConfigureActivityForResult(android.app.Activity a, int id,
                int flags, int pedido, android.os.Bundle opcoes) {
            AppWidgetProviderInfo info = AppWidgetManager.getInstance(a).getAppWidgetInfo(id);
            if (info == null || info.configure == null) throw new android.content.ActivityNotFoundException();
            // The flags argument is ignored, and a plain intent is started instead of the system's
            // IntentSender.
            a.startActivityForResult(new android.content.Intent(AppWidgetManager.ACTION_APPWIDGET_CONFIGURE)
                    .setComponent(info.configure).putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id), pedido, opcoes);
        }

        @Implementation
        protected void deleteAppWidgetId(int id) {
            apagados.add(id);
            // Deleting records the id in apagados and drops its binding from the shadow manager's
            // widgetInfos map.
            java.util.Map<?, ?> ligados = org.robolectric.util.ReflectionHelpers.getField(
                    shadowOf(AppWidgetManager.getInstance(RuntimeEnvironment.getApplication())), "widgetInfos");
            ligados.remove(id);
        }
    }

    /** A view do widget guarda o id que recebe, como no celular (a sombra do Robolectric o deixa só nela). */
    @Implements(android.appwidget.AppWidgetHostView.class)
    public static class Vista extends org.robolectric.shadows.ShadowAppWidgetHostView {
        @org.robolectric.annotation.RealObject android.appwidget.AppWidgetHostView real;

        @Implementation
        @Override protected void setAppWidget(int id, AppWidgetProviderInfo info) {
            super.setAppWidget(id, info);
            org.robolectric.util.ReflectionHelpers.setField(real, "mAppWidgetId", id);
        }
    }

    /** O serviço de widgets também liga um id pedindo pelo perfil do usuário. */
    @Implements(AppWidgetManager.class)
    public static class Ligacoes extends org.robolectric.shadows.ShadowAppWidgetManager {
        @Implementation
        protected boolean bindAppWidgetIdIfAllowed(int id, android.os.UserHandle perfil,
                ComponentName provedor, android.os.Bundle opcoes) {
            // The profile is ignored here, whereas the system binds the provider of that profile.
            return bindAppWidgetIdIfAllowed(id, provedor, opcoes);
        }
    }
}
