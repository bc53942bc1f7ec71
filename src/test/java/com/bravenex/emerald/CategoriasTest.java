/*
 * Tests the drawer's category tabs: the three grouping modes and their tab order, the category
 * guess from package, label and ApplicationInfo, and user edits that must survive reiniciar. Those
 * edits are rename, photo icon, new category with chosen apps, delete and reorder. segurarAba
 * long-presses a tab found by its index in d.cats, whose order matches the tab strip, then picks
 * an item from the menu that opens. Tab keys seen here are null for all apps, "g:" for groups,
 * "u:" for user categories, and plain names in detailed mode.
 */
package com.bravenex.emerald;

import static com.bravenex.emerald.GavetaTest.gaveta;
import static com.bravenex.emerald.GavetaTest.menuGaveta;
import static com.bravenex.emerald.GavetaTest.rotulos;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.Arrays;
import java.util.List;

/** Issue 4: as categorias da gaveta. */
public class CategoriasTest extends Base {

    static void segurarAba(Drawer d, String cat, String item) {
        // This relies on d.cats and the children of barra.itens being in the same order.
        d.barra.itens.getChildAt(d.cats.indexOf(cat)).performLongClick();
        rodar();
        GavetaTest.menuItem(item);
    }

    @Test public void osTresModosAgrupamOsAppsEmAbas() {
        Drawer d = gaveta(iniciarSemBoasVindas());
        // In the default mode, null (all apps) comes first, then the four groups.
        assertEquals(Arrays.asList(null, "g:diversao", "g:diaadia", "g:social", "g:ferramentas"), d.cats);
        menuGaveta(d, "Categorias");
        tocar(topo(), "Quantidade de categorias");
        tocar(topo(), "Detalhadas (15)");
        // Detailed mode switches the tabs to plain category keys; here there are six after null.
        assertEquals(Arrays.asList(null, "comunicacao", "fotos", "musica", "mapas", "produtividade",
                "ferramentas"), d.cats);
        menuGaveta(d, "Categorias");
        tocar(topo(), "Quantidade de categorias");
        tocar(topo(), "Poucas (4)");
        // "Poucas (4)" keeps the same four groups but moves g:social to the front.
        assertEquals(Arrays.asList(null, "g:social", "g:diversao", "g:diaadia", "g:ferramentas"), d.cats);
        // In this order child 4 is g:ferramentas, and its apps are listed sorted by label.
        d.barra.itens.getChildAt(4).performClick();
        rodar();
        assertEquals(Arrays.asList("Ajustes do Emerald", "Mapas", "Mensagens", "Navegador"), rotulos(d.filtrados()));
    }

    @Test public void palpiteDeCategoriaPorPalavraPeloQueOAppDeclaraOuPeloSistema() {
        ApplicationInfo ai = new ApplicationInfo();
        // A matching word in the package or label decides first, and a name with no match falls
        // back to ferramentas. After that the declared category gives noticias. FLAG_SYSTEM gives
        // sistema, and adding FLAG_IS_GAME to it gives jogos instead.
        assertEquals("comunicacao", AppStore.adivinharCategoria("org.telegram.messenger", "Telegram", ai));
        assertEquals("musica", AppStore.adivinharCategoria("com.exemplo.x", "Rádio Música", ai));
        assertEquals("ferramentas", AppStore.adivinharCategoria("com.exemplo.x", "Xyz", ai));
        ai.category = ApplicationInfo.CATEGORY_NEWS;
        assertEquals("noticias", AppStore.adivinharCategoria("com.exemplo.x", "Xyz", ai));
        ai.category = ApplicationInfo.CATEGORY_UNDEFINED;
        ai.flags = ApplicationInfo.FLAG_SYSTEM;
        assertEquals("sistema", AppStore.adivinharCategoria("com.exemplo.x", "Xyz", ai));
        ai.flags |= ApplicationInfo.FLAG_IS_GAME;
        assertEquals("jogos", AppStore.adivinharCategoria("com.exemplo.x", "Xyz", ai));
    }

    @Test public void renomearEIconeDeFotoDaGaleriaSobrevivemAoReinicio() throws Exception {
        Launcher l = iniciarSemBoasVindas();
        Drawer d = gaveta(l);
        segurarAba(d, "g:diaadia", "Renomear");
        digitar("Casa");
        assertEquals("Casa", AppStore.nomeCategoria("g:diaadia"));
        // a galeria devolve uma imagem que não abre, depois uma foto de verdade
        Uri[] fotos = {Uri.parse("content://media/external/images/media/7"), Uri.parse("content://media/external/images/media/8")};
        Bitmap b = Bitmap.createBitmap(600, 400, Bitmap.Config.ARGB_8888);
        b.eraseColor(0xFFD32F2F);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        b.compress(Bitmap.CompressFormat.PNG, 100, png);
        shadowOf(l.getContentResolver()).registerInputStreamSupplier(fotos[0], () -> new ByteArrayInputStream(new byte[]{1, 2}));
        shadowOf(l.getContentResolver()).registerInputStreamSupplier(fotos[1], () -> new ByteArrayInputStream(png.toByteArray()));
        for (Uri foto : fotos) {
            segurarAba(d, "g:diaadia", "Trocar ícone");
            tocar(topo(), "Uma foto sua");
            ShadowActivity.IntentForResult p = shadowOf(l).getNextStartedActivityForResult();
            assertEquals(Intent.ACTION_GET_CONTENT, p.intent.getAction());
            shadowOf(l).receiveResult(p.intent, Activity.RESULT_OK, new Intent().setData(foto));
            rodar();
            if (foto == fotos[0]) assertEquals("Não foi possível usar esta imagem", ShadowToast.getTextOfLatestToast());
        }
        assertTrue(Categorias.ehFoto("g:diaadia"));

        l = reiniciar();
        d = gaveta(l);
        int i = d.cats.indexOf("g:diaadia");
        d.barra.itens.getChildAt(i).performClick();
        rodar();
        assertEquals("Casa", d.titulo.getText().toString());
        // After restart, the tab icon is 144 px wide with a red centre at (72,72), while the
        // corner pixel (2,2) is fully transparent.
        Bitmap icone = ((BitmapDrawable) ((ImageView) d.barra.itens.getChildAt(i)).getDrawable()).getBitmap();
        assertEquals(144, icone.getWidth());
        assertEquals(0xFFD32F2F, icone.getPixel(72, 72));
        assertEquals(0, icone.getPixel(2, 2));
    }

    @Test public void criarEscolherOsAppsEApagarUmaCategoria() throws Exception {
        Launcher l = iniciarSemBoasVindas();
        Drawer d = gaveta(l);
        tocar(topo(), "Nova categoria");
        // A blank name creates nothing. A real name leads to app selection, then to the icon
        // screen.
        digitar("  ");
        assertTrue("nome vazio não cria", l.store.categoriasCriadas.isEmpty());
        tocar(topo(), "Nova categoria");
        digitar("Viagem");
        tocar(topo(), "Mapas");
        tocar(topo(), "Agenda");
        tocar(topo(), "Pronto");
        assertNotNull("depois dos apps, o ícone", achar(topo(), "Ícone da categoria"));
        // Leaving the icon screen with "Voltar" selects the new tab "u:Viagem", which shows its
        // two apps sorted.
        GavetaTest.menuItem("Voltar");
        assertEquals("u:Viagem", d.categoria);
        assertEquals(Arrays.asList("Agenda", "Mapas"), rotulos(d.filtrados()));
        segurarAba(d, "u:Viagem", "Escolher os apps");
        tocar(topo(), "Agenda");
        tocar(topo(), "Pronto");
        assertEquals(Arrays.asList("Mapas"), rotulos(d.filtrados()));

        l = reiniciar();
        d = gaveta(l);
        assertTrue(d.cats.contains("u:Viagem"));
        // An app chosen for a user category stores it as its categoria. Deleting the category must
        // return Mapas to g:ferramentas.
        assertEquals("u:Viagem", l.store.acharPacote("com.exemplo.mapas").categoria);
        segurarAba(d, "u:Viagem", "Apagar categoria");
        tocar(topo(), "Apagar");
        assertFalse(d.cats.contains("u:Viagem"));
        assertEquals("g:ferramentas", l.store.acharPacote("com.exemplo.mapas").categoria);
    }

    @Test public void reordenarAsAbasSobreviveAoReinicio() throws Exception {
        Launcher l = iniciarSemBoasVindas();
        Drawer d = gaveta(l);
        menuGaveta(d, "Categorias");
        tocar(topo(), "Reordenar categorias");
        // The reorder list is the grandparent of the "Ferramentas" label, and the drag handle is
        // child 2 of row 3.
        ViewGroup col = (ViewGroup) achar(topo(), "Ferramentas").getParent().getParent();
        View cabo = ((ViewGroup) col.getChildAt(3)).getChildAt(2);
        // h is one row's height. The drag starts at y = 500, makes eight MOVE steps of 0.4 h each,
        // and ends 3.2 rows higher, which takes row 3 up to the first place after null.
        int h = col.getChildAt(0).getHeight();
        long t = SystemClock.uptimeMillis();
        cabo.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 5, 500, 0));
        for (int i = 1; i <= 8; i++)
            cabo.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 30, MotionEvent.ACTION_MOVE, 5, 500 - i * h * 0.4f, 0));
        cabo.dispatchTouchEvent(MotionEvent.obtain(t, t + 300, MotionEvent.ACTION_UP, 5, 500 - 3.2f * h, 0));
        tocar(topo(), "Pronto");
        List<String> ordem = Arrays.asList(null, "g:ferramentas", "g:diversao", "g:diaadia", "g:social");
        assertEquals(ordem, d.cats);
        // reiniciar must reload the same saved order.
        assertEquals(ordem, gaveta(reiniciar()).cats);
    }
}
