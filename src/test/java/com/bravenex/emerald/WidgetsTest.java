/*
 * Robolectric tests for the widget picker and the widgets placed on the home screen: Emerald's
 * clocks, stacks and search bar, and app widgets from fake providers. Each test starts a Launcher
 * and places items through colocar or escolherDoApp, which open the picker and tap an entry. It
 * then reads the new item as the last one in l.model.itens and its view from l.widgetsVivos, keyed
 * by item id. segurar and esticar drive the resize frame with synthetic touch events, and pular
 * advances the main looper clock so timed rotations and long presses fire. Static fake state such
 * as Prefs, the Clima fields and PlayerFicticio is written directly by the tests.
 */
package com.bravenex.emerald;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.drawable.BitmapDrawable;
import android.app.Activity;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.os.BatteryManager;
import android.os.SystemClock;
import android.media.session.PlaybackState;
import android.provider.AlarmClock;
import android.view.DragEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.List;

/** Issue 5: o seletor de widgets, os widgets do Emerald e os dos apps, o tamanho e a gravação. */
@Config(shadows = {PlayerFicticio.Sessoes.class, PlayerFicticio.Comandos.class, WidgetsFicticios.Servico.class,
        WidgetsFicticios.Ligacoes.class, WidgetsFicticios.Vista.class, SombraArrasto.class})
public class WidgetsTest extends Base {

    /** O seletor vem do menu da tela, da barra de edição e do gesto; lista tudo. */
    @Test public void seletorListaEmeraldCartoesEWidgetsDosApps() {
        // Registers the fake app widget providers. They show up in the picker as one app, "Relógio
        // Mundial", holding two widgets.
        WidgetsFicticios.instalar();
        Launcher l = iniciarSemBoasVindas();
        l.menuDaTela();
        rodar();
        tocar(topo(), "Widgets");
        View f = topo();
        var t = textos(f);
        // The app appears only as a grouped row with its widget count. Its two widgets, such as
        // "Várias cidades", are listed only after the row is tapped.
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
        var tam = textos(topo());
        assertTrue(tam.containsAll(List.of(CartoesTest.TAMANHOS)));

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

    /** Põe um widget do Emerald pelo seletor, tocando o texto dado; devolve a view dele. */
    static View colocar(Launcher l, String texto) {
        l.adicionarWidget();
        rodar();
        tocar(topo(), texto);
        return l.widgetsVivos.get(l.model.itens.get(l.model.itens.size() - 1).id);
    }

    @Test public void relogiosMostramAHoraEAbremAlarmesEAgenda() {
        Launcher l = iniciarSemBoasVindas();
        EmeraldWidgets.Relogio r = (EmeraldWidgets.Relogio) colocar(l, "Relógio grande");
        // The clock text must be two digits, a colon and two digits, for example "09:05".
        assertTrue(r.hora.getText().toString(), r.hora.getText().toString().matches("\\d\\d:\\d\\d"));
        r.hora.performClick();
        assertEquals(AlarmClock.ACTION_SHOW_ALARMS, aberta().getAction());
        r.data.performClick();
        assertTrue(aberta().getData().toString().startsWith("content://com.android.calendar/time/"));
        View a = colocar(l, "Relógio de ponteiros");
        assertTrue(a instanceof EmeraldWidgets.Analogico);
        a.performClick();
        assertEquals(AlarmClock.ACTION_SHOW_ALARMS, aberta().getAction());
    }

    /** O que a pilha mostra: um evento, uma nota, a bateria e uma música tocando. */
    static void diaCheio() {
        // Prepares the four sources the smart stack rotates through. There is an event two hours
        // ahead (7,200,000 ms) and a note in Prefs, which needs Prefs.init first. There is a
        // discharging battery at 55% and a player whose onPlay starts the first of its two tracks,
        // "Asa Branca".
        android.app.Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(android.Manifest.permission.READ_CALENDAR);
        AgendaFicticia.instalar();
        long agora = System.currentTimeMillis();
        CartoesTest.evento("Dentista", agora + 7_200_000L, "Centro");
        Prefs.init(app);
        Prefs.put("nota", "Comprar pão");
        CartoesTest.bateria(55, BatteryManager.BATTERY_STATUS_DISCHARGING);
        CartoesTest.acessoANotificacoes(true);
        new PlayerFicticio(new String[]{"Asa Branca", "Luiz Gonzaga", "200", "FF388E3C"},
                new String[]{"Garota de Ipanema", "Tom Jobim", "180", "FF1565C0"}).comandos.onPlay();
    }

    @Test public void pilhaGiraPeloTempoEPeloDeslize() {
        diaCheio();
        Launcher l = iniciarSemBoasVindas();
        // A 5-second turn after each 5-second pular. Five samples cover a full cycle, and exactly
        // five distinct titles are required, so the four named cards plus one more must each come
        // up once.
        Prefs.put("pilha_giro", 5);
        var p = (EmeraldWidgets.Pilha) colocar(l, "Pilha inteligente");
        rodar();
        var vistos = new java.util.LinkedHashSet<String>();
        for (int i = 0; i < 5; i++) {
            vistos.add(p.titulo.getText().toString());
            pular(5);
        }
        assertTrue(vistos.toString(), vistos.containsAll(List.of("Asa Branca", "Dentista", "Comprar pão", "Bateria em 55%")));
        assertEquals(5, vistos.size());
        // deslizar para cima passa para o próximo
        var antes = p.titulo.getText().toString();
        // Negative dp moves the finger up, which advances the stack. The equal swipe down must
        // return to the very same title.
        deslizar(p, -40);
        assertNotEquals(antes, p.titulo.getText().toString());
        deslizar(p, 40);
        assertEquals(antes, p.titulo.getText().toString());
    }

    // Simulates a finger from the view's centre: down, two moves at half and full distance 20 ms
    // apart, then up. Ui.dp converts the distance to pixels. The 600 ms idle lets any animation or
    // posted work after the swipe finish before the test reads the title.
    static void deslizar(View v, float dyDp) {
        long t = SystemClock.uptimeMillis();
        float x = v.getWidth() / 2f, y = v.getHeight() / 2f, d = Ui.dp(dyDp);
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        v.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_MOVE, x, y + d / 2, 0));
        v.dispatchTouchEvent(MotionEvent.obtain(t, t + 40, MotionEvent.ACTION_MOVE, x, y + d, 0));
        v.dispatchTouchEvent(MotionEvent.obtain(t, t + 60, MotionEvent.ACTION_UP, x, y + d, 0));
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(600));
    }

    // Advances the main looper's clock, so work posted with a delay, such as stack turns, runs as
    // if that time had passed.
    static void pular(int segundos) {
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(segundos));
    }

    @Test public void pilhasFixasMostramSoSeuTipo() {
        diaCheio();
        Prefs.put("lat", "-8.05");
        Prefs.put("cidade", "Recife, PE");
        // The weather fields are written directly and stamped with the current time. The weather
        // stack then has a 23° reading and the city from Prefs to show.
        Clima.temperatura = 23; Clima.codigo = 0; Clima.minima = 17; Clima.maxima = 28;
        Clima.quando = System.currentTimeMillis();
        Launcher l = iniciarSemBoasVindas();
        Prefs.put("pilha_giro", 5);
        // Each fixed stack is chosen by the description line shown under it in the picker.
        var agenda = (EmeraldWidgets.Pilha) colocar(l, "Seu próximo compromisso");
        var musica = (EmeraldWidgets.Pilha) colocar(l, "O que está tocando, com controles");
        var bat = (EmeraldWidgets.Pilha) colocar(l, "Carga e tempo carregando");
        var nota = (EmeraldWidgets.Pilha) colocar(l, "Um lembrete sempre à vista");
        var clima = (EmeraldWidgets.Pilha) colocar(l, "Grátis, sem conta (Open-Meteo)");
        // Twelve seconds is more than two 5-second turns. A fixed stack must still show its own
        // type after them.
        pular(12);
        assertEquals("Dentista", agenda.titulo.getText().toString());
        assertTrue(agenda.sub.getText().toString().endsWith(" · Centro"));
        assertEquals("Asa Branca", musica.titulo.getText().toString());
        assertEquals("Luiz Gonzaga", musica.sub.getText().toString());
        assertEquals("Bateria em 55%", bat.titulo.getText().toString());
        assertEquals("Comprar pão", nota.titulo.getText().toString());
        assertTrue(clima.titulo.getText().toString().startsWith("23°"));
        assertTrue(clima.sub.getText().toString().startsWith("Recife · "));
        agenda.performClick();
        // The id 1 comes from AgendaFicticia, which numbers events in insertion order, and
        // "Dentista" is the only one.
        assertEquals("content://com.android.calendar/events/1", aberta().getDataString());
        // os botões da música comandam o player
        musica.controles.getChildAt(2).performClick();
        rodar();
        assertEquals("Garota de Ipanema", musica.titulo.getText().toString());
        musica.controles.getChildAt(1).performClick();
        assertEquals(PlaybackState.STATE_PAUSED, PlayerFicticio.tocando.get(0).estado);
        musica.controles.getChildAt(0).performClick();
        rodar();
        assertEquals("Asa Branca", musica.titulo.getText().toString());
        // a bateria acompanha o sistema
        CartoesTest.bateria(80, BatteryManager.BATTERY_STATUS_CHARGING);
        rodar();
        assertEquals("Bateria em 80%", bat.titulo.getText().toString());
        assertEquals("Carregando", bat.sub.getText().toString());
    }

    @Test public void barraDeBuscaAbreABuscaEOMicrofone() {
        Launcher l = iniciarSemBoasVindas();
        // The search bar is a FrameLayout whose second child is the microphone. Its voice intent
        // is started for a result, which is why it is read from the next started-for-result
        // activity.
        android.widget.FrameLayout b = (android.widget.FrameLayout) colocar(l, "Apps, contatos, contas e web");
        rodar();
        b.performClick();
        rodar();
        assertTrue(l.busca.aberta());
        b.getChildAt(1).performClick();
        var voz = shadowOf(l).getNextStartedActivityForResult().intent;
        assertEquals(android.speech.RecognizerIntent.ACTION_RECOGNIZE_SPEECH, voz.getAction());
    }

    static HomeModel.Item ultimo(Launcher l) { return l.model.itens.get(l.model.itens.size() - 1); }

    @Test public void opcoesDosWidgetsNoMenuDoItem() {
        Launcher l = iniciarSemBoasVindas();
        View v = colocar(l, "Relógio grande");
        var rel = ultimo(l);
        // Switching the style replaces the live view with an Analogico, so later menus are opened
        // on the view looked up again from widgetsVivos rather than on v.
        l.menuItem(v, rel);
        tocar(topo(), "Estilo do relógio");
        tocar(topo(), "De ponteiros");
        assertEquals("relogio:analogico", rel.emerald);
        assertTrue(l.widgetsVivos.get(rel.id) instanceof EmeraldWidgets.Analogico);
        l.menuItem(l.widgetsVivos.get(rel.id), rel);
        tocar(topo(), "Usar 12 horas");
        // The 12-hour choice is stored in the shared relogio24 pref, not on the item.
        assertFalse(Prefs.b("relogio24"));
        l.menuItem(l.widgetsVivos.get(rel.id), rel);
        tocar(topo(), "Cidade do clima");
        assertEquals("Sua cidade", textos(topo()).get(0));

        View p = colocar(l, "Pilha inteligente");
        var pilha = ultimo(l);
        l.menuItem(p, pilha);
        tocar(topo(), "Girar sozinha");
        tocar(topo(), "15 segundos");
        assertEquals(15, Prefs.i("pilha_giro"));
        l.menuItem(l.widgetsVivos.get(pilha.id), pilha);
        tocar(topo(), "Editar a nota");
        // The note is one shared pref. A note stack placed afterwards must show the text typed
        // from the smart stack's menu.
        digitar("Levar o lixo");
        assertEquals("Levar o lixo", Prefs.s("nota"));
        var n = (EmeraldWidgets.Pilha) colocar(l, "Um lembrete sempre à vista");
        rodar();
        assertEquals("Levar o lixo", n.titulo.getText().toString());
    }

    /** Pelo seletor: abre o app do seletor e toca o widget. */
    static void escolherDoApp(Launcher l, String widget) {
        l.adicionarWidget();
        rodar();
        tocar(topo(), "Relógio Mundial");
        tocar(topo(), widget);
    }

    @Test public void widgetDeAppEntraNoTamanhoDasCelulasESaiComOIdApagado() {
        var p = WidgetsFicticios.instalar();
        Launcher l = iniciarSemBoasVindas();
        // With binding allowed, placing an app widget needs no system bind dialog.
        shadowOf(l.awm).setAllowedToBindAppWidgets(true);
        escolherDoApp(l, "Um fuso horário");
        var outro = ultimo(l);
        escolherDoApp(l, "Um fuso horário");
        var it = ultimo(l);
        // Placing the same provider twice must allocate a new widget id for each item.
        assertNotEquals(outro.widgetId, it.widgetId);
        assertEquals("widget", it.tipo);
        assertEquals(p[0].provider, l.awm.getAppWidgetInfo(it.widgetId).provider);
        CellLayout cl = l.paginas.get(it.pagina);
        // 110×40 dp mais 8 dp de margem, em células de 71×43,7: 2×2
        assertEquals(2, it.w);
        assertEquals(2, it.h);
        View v = l.widgetsVivos.get(it.id);
        assertTrue(v instanceof Widgets.WidgetView);
        assertSame(cl, v.getParent());
        // um toque breve numa parte do widget que nada trata não vira toque longo depois
        long t = SystemClock.uptimeMillis();
        // Coordinates are in the CellLayout, 10 px inside the widget's corner. After a 50 ms tap
        // and a further second, no drag may have started, so a released press must cancel the
        // pending long press.
        cl.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, v.getLeft() + 10, v.getTop() + 10, 0));
        cl.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, v.getLeft() + 10, v.getTop() + 10, 0));
        pular(1);
        assertNull(l.arrasto);
        l.menuItem(v, it);
        tocar(topo(), "Remover");
        // Removal must delete the widget id through the host, drop the item from the model and
        // detach the view from every page.
        assertTrue(WidgetsFicticios.Servico.apagados.contains(it.widgetId));
        assertNull(l.model.porId(it.id));
        assertFalse(l.paginas.contains(v.getParent()));
        assertEquals("o outro segue ligado", p[0].provider, l.awm.getAppWidgetInfo(outro.widgetId).provider);
        assertTrue(l.widgetsVivos.get(outro.id).getParent() instanceof CellLayout);
    }

    @Test public void widgetPeloDialogoDeLigarEComConfiguracao() {
        var p = WidgetsFicticios.instalar();
        Launcher l = iniciarSemBoasVindas();
        var sl = shadowOf(l);
        int antes = l.model.itens.size();
        // Binding is not allowed in this test, so each attempt goes through ACTION_APPWIDGET_BIND.
        // The configuration result is cancelled in the first round and accepted in the second.
        for (int resposta : new int[]{Activity.RESULT_CANCELED, Activity.RESULT_OK}) {
            escolherDoApp(l, "Várias cidades");
            var ligar = sl.getNextStartedActivityForResult().intent;
            assertEquals(AppWidgetManager.ACTION_APPWIDGET_BIND, ligar.getAction());
            int id = ligar.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, -1);
            // o diálogo do sistema liga o widget e responde que sim
            shadowOf(l.awm).bindAppWidgetId(id, p[1].provider);
            sl.receiveResult(ligar, Activity.RESULT_OK, new Intent());
            var config = sl.getNextStartedActivityForResult().intent;
            assertEquals(p[1].configure, config.getComponent());
            assertEquals(id, config.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, -1));
            sl.receiveResult(config, resposta, new Intent());
            rodar();
            // A cancelled configuration must delete the bound id and add no item. This also keeps
            // the item count unchanged for the second round.
            if (resposta == Activity.RESULT_CANCELED) {
                assertTrue(WidgetsFicticios.Servico.apagados.contains(id));
                assertEquals(antes, l.model.itens.size());
            } else {
                var it = ultimo(l);
                assertEquals(id, it.widgetId);
                // As a trace: 250 + 8 = 258 dp over 71 dp is about 3.6, giving 4 columns, and 110
                // + 8 = 118 dp over 43.7 dp is about 2.7, giving 3 rows.
                assertEquals(4, it.w);   // 250×110 dp: 4×3
                assertEquals(3, it.h);
                assertTrue(l.widgetsVivos.get(it.id) instanceof Widgets.WidgetView);
            }
        }
    }

    @Test public void widgetFixadoPorOutroApp() {
        var p = WidgetsFicticios.instalar();
        Launcher l = iniciarSemBoasVindas();
        shadowOf(l.awm).setAllowedToBindAppWidgets(true);
        // A pin request from another app, delivered to PinShortcut. pedido.ligado is the id the
        // request was accepted with, and afterwards the request must no longer be valid.
        FixarWidget pedido = new FixarWidget(p[1]);
        org.robolectric.Robolectric.buildActivity(PinShortcut.class, pedido.intent()).setup();
        rodar();
        var it = ultimo(l);
        assertEquals("widget", it.tipo);
        assertEquals(pedido.ligado, it.widgetId);
        assertEquals(p[1].provider, l.awm.getAppWidgetInfo(it.widgetId).provider);
        assertEquals(4, it.w);   // 250×110 dp: 4×3, como pelo seletor
        assertEquals(3, it.h);
        assertFalse(pedido.isValid());
    }

    /** Segura o item como um dedo (no widget de app, pelo tempo do toque longo) e solta sem mover: a moldura abre. */
    static Redimensionar segurar(Launcher l, View v) {
        long t = SystemClock.uptimeMillis();
        if (v instanceof Widgets.WidgetView) {
            v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, 10, 0));
            pular(1);
            v.dispatchTouchEvent(MotionEvent.obtain(t, t + 1000, MotionEvent.ACTION_UP, 10, 10, 0));
        } else {
            v.performLongClick();
        }
        assertNotNull("o arrasto começou", l.arrasto);
        HomeBase.arrasto(l.raiz, DragEvent.ACTION_DRAG_ENDED, 0, 0, l.arrasto, false);
        rodar();
        return (Redimensionar) l.raiz.getChildAt(l.raiz.getChildCount() - 1);
    }

    /** Arrasta a bolinha (0 esquerda, 1 topo, 2 direita, 3 base) por tantas células e toca "Pronto". */
    static void esticar(Launcher l, View v, HomeModel.Item it, int alca, float celulas) {
        Redimensionar r = segurar(l, v);
        float[] p = r.alcas(r.quadro())[alca];
        float d = celulas * (alca % 2 == 0 ? r.cellLayout.cw : r.cellLayout.ch);
        float dx = alca % 2 == 0 ? d : 0, dy = alca % 2 == 0 ? 0 : d;
        long t = SystemClock.uptimeMillis();
        r.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, p[0], p[1], 0));
        for (int i = 1; i <= 4; i++)
            r.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 20, MotionEvent.ACTION_MOVE, p[0] + dx * i / 4, p[1] + dy * i / 4, 0));
        r.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, p[0] + dx, p[1] + dy, 0));
        rodar();
        // The frame is drawn once to an off-screen bitmap before its pronto rect is tapped, the
        // same step taken before reading opcoes below.
        r.draw(new android.graphics.Canvas(android.graphics.Bitmap.createBitmap(r.getWidth(), r.getHeight(),
                android.graphics.Bitmap.Config.ARGB_8888)));
        CartoesTest.tocarEm(r, r.pronto.centerX(), r.pronto.centerY());
        assertFalse(Redimensionar.aberta(l));
    }

    @Test public void molduraRedimensionaWidgetCartaoEPastaDentroDosLimites() {
        var p = WidgetsFicticios.instalar();
        Launcher l = iniciarSemBoasVindas();
        shadowOf(l.awm).setAllowedToBindAppWidgets(true);
        // Clearing the default home items gives an empty grid, so the widget, card and folder land
        // at the positions noted beside them.
        l.model.itens.removeIf(i -> "home".equals(i.onde));
        l.montarPaginas();
        escolherDoApp(l, "Um fuso horário");          // 2×2 em (0,0)
        var w = ultimo(l);
        var c = CartoesTest.cartao(l, "Bateria", 0);   // 2×2 em (2,0)
        var k = ultimo(l);
        // A folder at row 4 holding two apps, linked to it by onde = "pasta:" plus the folder's
        // id.
        var pasta = l.model.novo("pasta");
        pasta.y = 4;
        l.model.item(pasta);
        for (String a : new String[]{"com.exemplo.mapas", "com.exemplo.galeria"}) {
            var f = l.model.novo("app");
            f.chave = l.store.acharPacote(a).chave();
            f.onde = "pasta:" + pasta.id;
            l.model.item(f);
        }
        l.montarPaginas();
        rodar();
        // segurar o cartão abre a moldura, e "Opções" nela, o menu do item
        Redimensionar r = segurar(l, c);
        r.draw(new android.graphics.Canvas(android.graphics.Bitmap.createBitmap(r.getWidth(), r.getHeight(),
                android.graphics.Bitmap.Config.ARGB_8888)));
        CartoesTest.tocarEm(r, r.opcoes.centerX(), r.opcoes.centerY());
        assertTrue(textos(topo()).containsAll(List.of("Redimensionar", "Remover")));
        GavetaTest.menuItem("Voltar");
        // The card at column 2 occupies the cells the widget would need, so the widget keeps width
        // 2.
        esticar(l, l.widgetsVivos.get(w.id), w, 2, 2);   // o cartão ao lado impede
        assertEquals(2, w.w);
        var alt = AppWidgetManager.OPTION_APPWIDGET_MIN_HEIGHT;
        int antes = l.awm.getAppWidgetOptions(w.widgetId).getInt(alt);
        esticar(l, l.widgetsVivos.get(w.id), w, 3, 1);
        assertEquals(3, w.h);
        // The card would need three more columns past its current two. The resize is refused whole
        // rather than clipped to the edge, so the width stays 2.
        esticar(l, c, k, 2, 3);                          // a grade acaba
        assertEquals(2, k.w);
        esticar(l, c, k, 3, 2);
        assertEquals(4, k.h);
        // Stretching only the height gives a 2×2 folder and switches it to the "grande" style.
        esticar(l, l.viewDoItem(pasta), pasta, 3, 1);    // pasta grande tem 2 colunas
        assertEquals(2, pasta.w);
        assertEquals(2, pasta.h);
        assertEquals("grande", pasta.estilo);
        rodar();
        // A new HomeModel built from the launcher reads back what was saved. The rodar just before
        // lets pending saves run first.
        HomeModel salvo = new HomeModel(l);
        assertEquals(3, salvo.porId(w.id).h);
        assertEquals(4, salvo.porId(k.id).h);
        assertEquals("grande", salvo.porId(pasta.id).estilo);
        // o widget soube do novo tamanho: uma linha (43,7 dp) a mais
        assertEquals(antes + 44, l.awm.getAppWidgetOptions(w.widgetId).getInt(alt), 1);
    }

    @Test public void tudoQueFoiColocadoVoltaDepoisDeReiniciar() throws Exception {
        WidgetsFicticios.instalar();
        Launcher l = iniciarSemBoasVindas();
        shadowOf(l.awm).setAllowedToBindAppWidgets(true);
        l.model.itens.removeIf(i -> "home".equals(i.onde));
        l.montarPaginas();
        escolherDoApp(l, "Um fuso horário");
        var w = ultimo(l);
        esticar(l, l.widgetsVivos.get(w.id), w, 3, 1);
        colocar(l, "Relógio de ponteiros");
        CartoesTest.cartao(l, "Lembretes", 1);
        // The exported model is the reference that the restarted launcher must reproduce exactly.
        var antes = l.model.exportar().toString();
        // o processo morre e o sistema abre a HOME de novo
        Launcher l2 = reiniciar();
        assertEquals(antes, l2.model.exportar().toString());
        for (HomeModel.Item it : l2.model.itens) {
            if (!"home".equals(it.onde)) continue;
            View v = l2.viewDoItem(it);
            assertNotNull(it.tipo + " " + it.emerald, v);
            // Each home item must be rebuilt with layout params spanning the saved width and
            // height, including the widget stretched to 3 rows.
            assertEquals(it.w, ((CellLayout.LP) v.getLayoutParams()).w);
            assertEquals(it.h, ((CellLayout.LP) v.getLayoutParams()).h);
        }
        assertTrue(l2.viewDoItem(l2.model.porId(w.id)) instanceof Widgets.WidgetView);
        assertEquals(3, l2.model.porId(w.id).h);
        assertTrue(l2.model.itens.stream().anyMatch(i -> l2.widgetsVivos.get(i.id) instanceof EmeraldWidgets.Analogico));
        assertTrue(l2.model.itens.stream().anyMatch(i -> l2.widgetsVivos.get(i.id) instanceof Cartoes.CLembretes));
    }
}
