/*
 * Binding goes straight through Robolectric's AppWidgetManager shadow, and the confirm intent from
 * intent() carries no component, unlike FixarAtalho.pedir.
 */
package com.bravenex.emerald;

import static org.robolectric.Shadows.shadowOf;

import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProviderInfo;
import android.content.Intent;
import android.content.pm.IPinItemRequest;
import android.content.pm.LauncherApps;
import android.content.pm.ShortcutInfo;
import android.os.Bundle;
import android.util.TypedValue;

import org.robolectric.RuntimeEnvironment;

/**
 * O pedido do sistema quando outro app pede para fixar um widget (requestPinAppWidget): vale uma
 * vez; aceito com as opções do launcher, liga ao provedor o id que elas trazem. Também o
 * intent CONFIRM_PIN_APPWIDGET com que o sistema abre a atividade do launcher.
 */
final class FixarWidget extends IPinItemRequest.Stub {

    final AppWidgetProviderInfo info;
    boolean valido = true;
    int ligado = -1;

    FixarWidget(AppWidgetProviderInfo info) { this.info = info; }

    @Override public boolean isValid() { return valido; }

    @Override public boolean accept(Bundle opcoes) {
        int id = opcoes == null ? -1 : opcoes.getInt(AppWidgetManager.EXTRA_APPWIDGET_ID, -1);
        if (!valido || id < 0) return false;
        valido = false;
        ligado = id;
        shadowOf(AppWidgetManager.getInstance(RuntimeEnvironment.getApplication())).bindAppWidgetId(id, info.provider);
        return true;
    }

    @Override public ShortcutInfo getShortcutInfo() { return null; }
    /**
     * O sistema manda uma cópia do provedor com o tamanho mínimo em dp, codificado como dimensão
     * (TypedValue), que o launcher converte para pixels na sua tela.
     */
    @Override public AppWidgetProviderInfo getAppWidgetProviderInfo() {
        AppWidgetProviderInfo c = info.clone();
        float d = RuntimeEnvironment.getApplication().getResources().getDisplayMetrics().density;
        // For example, with density 2.0 a provider minWidth of 220 px is sent as a complex
        // dimension of 110 dp.
        c.minWidth = TypedValue.createComplexDimension(info.minWidth / d, TypedValue.COMPLEX_UNIT_DIP);
        c.minHeight = TypedValue.createComplexDimension(info.minHeight / d, TypedValue.COMPLEX_UNIT_DIP);
        return c;
    }
    @Override public Bundle getExtras() { return null; }

    /** O intent com que o sistema abre a confirmação no launcher. */
    Intent intent() {
        return new Intent(LauncherApps.ACTION_CONFIRM_PIN_APPWIDGET).putExtra(LauncherApps.EXTRA_PIN_ITEM_REQUEST,
                new LauncherApps.PinItemRequest(this, LauncherApps.PinItemRequest.REQUEST_TYPE_APPWIDGET));
    }
}
