package com.bravenex.emerald;

import android.content.Intent;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/** Ajustes: cada tela pela sua linha, de volta com Voltar, e o que muda aparece na tela inicial. */
public class AjustesTest extends Base {

    /** Abre os ajustes como o app abre, com o extra "tela" quando dado. */
    static SettingsActivity abrir(String tela) {
        Updater.ultimaVerificacao = System.currentTimeMillis(); // sem rede: a busca de versão espera
        Intent i = new Intent(RuntimeEnvironment.getApplication(), SettingsActivity.class);
        if (tela != null) i.putExtra("tela", tela);
        SettingsActivity a = Robolectric.buildActivity(SettingsActivity.class, i).setup().get();
        rodar();
        return a;
    }
}
