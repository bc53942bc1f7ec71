package com.bravenex.emerald;

import static org.junit.Assert.*;

import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import org.junit.Test;

import java.util.List;

/** Issue 5: o seletor de widgets, os widgets do Emerald e os dos apps, o tamanho e a gravação. */
public class WidgetsTest extends Base {

    /** O seletor vem do menu da tela, da barra de edição e do gesto; lista tudo. */
    @Test public void seletorListaEmeraldCartoesEWidgetsDosApps() {
        WidgetsFicticios.instalar();
        Launcher l = iniciarSemBoasVindas();
        l.menuDaTela();
        rodar();
        tocar(topo(), "Widgets");
        View f = topo();
        List<String> t = textos(f);
        for (String s : new String[]{"Pilha inteligente", "Relógio de ponteiros", "Barra de busca",
                "Nota rápida", "Lembretes", "Controles rápidos", "Espaço e memória", "Relógio Mundial", "2 widgets"})
            assertTrue(s + " em " + t, t.contains(s));
        assertFalse(t.contains("Várias cidades"));
        tocar(f, "Relógio Mundial");
        assertNotNull(achar(f, "Um fuso horário"));
        assertNotNull(achar(f, "Várias cidades"));
        // as prévias dos cartões foram desenhadas
        ImageView previa = (ImageView) ((ViewGroup) achar(f, "Agenda").getParent()).getChildAt(0);
        assertTrue(previa.getDrawable() instanceof BitmapDrawable);
        tocar(f, "Agenda");
        List<String> tam = textos(topo());
        assertTrue(tam.toString(), tam.containsAll(List.of("Pequeno  ·  2 × 2", "Médio  ·  4 × 2", "Grande  ·  4 × 4")));

        // pela barra de edição
        int n = janelas().size();
        l.entrarEdicao();
        rodar();
        tocar(l.raiz, "Widgets");
        assertEquals(n + 1, janelas().size());
        assertTrue(textos(topo()).contains("DOS SEUS APPS"));
        // pelo gesto que o usuário ligou a "Adicionar widget"
        Prefs.put("gesto_duplo", "widgets");
        l.executar(Prefs.s("gesto_duplo"));
        rodar();
        assertEquals(n + 2, janelas().size());
        assertTrue(textos(topo()).contains("DO EMERALD"));
    }
}
