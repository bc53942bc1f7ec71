package com.bravenex.emerald;

import android.app.Activity;
import android.content.pm.LauncherApps;
import android.content.pm.ShortcutInfo;
import android.os.Bundle;

/**
Recebe os pedidos do sistema para fixar atalhos: com o launcher aberto, o
pedido é repassado a ele; senão o atalho é aceito e gravado num espaço
livre da tela inicial. */
public class PinShortcut extends Activity {

    /**
     * A running launcher receives the request without accepting it here. Otherwise only shortcut
     * requests are accepted and stored, and other types are dropped. The activity finishes in
     * every case.
     */
    @Override
    protected void onCreate(Bundle icicle) {
        super.onCreate(icicle);
        Prefs.init(this);
        T.init(this);
        LauncherApps la = (LauncherApps) getSystemService(LAUNCHER_APPS_SERVICE);
        LauncherApps.PinItemRequest req = la.getPinItemRequest(getIntent());
        if (req != null && req.isValid()) {
            if (Launcher.atual != null) {
                Launcher.atual.receberFixado(req);
            } else if (req.getRequestType() == LauncherApps.PinItemRequest.REQUEST_TYPE_SHORTCUT
                    && req.accept()) {
                // sem launcher vivo, anota para a HOME aproveitar depois
                HomeModel m = new HomeModel(this);
                ShortcutInfo si = req.getShortcutInfo();
                // Looks for a 1×1 free cell on the start page of the grid set in the preferences.
                // The result is read as {page, x, y}.
                int[] sp = m.espacoLivre(m.paginaInicial, 1, 1,
                        Prefs.i("colunas"), Prefs.i("linhas"));
                HomeModel.Item it = m.novo("atalho");
                it.pkg = si.getPackage();
                it.atalhoId = si.getId();
                it.serial = Atalhos.serial(this, si.getUserHandle());
                // The short label can be null, so it falls back to an empty string.
                it.rotulo = si.getShortLabel() == null ? "" : si.getShortLabel().toString();
                it.pagina = sp[0];
                it.x = sp[1];
                it.y = sp[2];
                m.item(it);
                m.salvar();
            }
        }
        finish();
    }

}
