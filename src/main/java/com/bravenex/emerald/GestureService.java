package com.bravenex.emerald;

import android.accessibilityservice.AccessibilityService;
import android.content.Intent;
import android.os.Build;
import android.view.accessibility.AccessibilityEvent;

/**
 * Serviço de acessibilidade usado para executar ações globais do sistema.
 */
public class GestureService extends AccessibilityService {

    /**
     * Set while the service is bound and cleared on unbind. While it is null, acao returns false
     * without calling anything.
     */
    static GestureService ativo;

    /** Executa uma ação global; bloquear a tela exige API 28. */
    static boolean acao(int acao) {
        if (ativo == null) return false;
        if (acao == GLOBAL_ACTION_LOCK_SCREEN && Build.VERSION.SDK_INT < Build.VERSION_CODES.P) return false;
        return ativo.performGlobalAction(acao);
    }

    @Override protected void onServiceConnected() {
        ativo = this;
    }

    @Override public boolean onUnbind(Intent i) {
        ativo = null;
        return super.onUnbind(i);
    }

    @Override public void onAccessibilityEvent(AccessibilityEvent e) {
    }

    @Override public void onInterrupt() {
    }
}
