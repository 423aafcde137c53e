package br.com.elvavio.app;

/**
 * Classe gerada automaticamente com as constantes do build.
 */
public final class BuildConfig {
    public static final boolean DEBUG = false;
    public static final String APPLICATION_ID = "br.com.elvavio.app";
    public static final String BUILD_TYPE = "release";
    public static final int VERSION_CODE = 3;
    public static final String VERSION_NAME = "0.3.0";
    public static final String UPDATE_URL = "https://updates.example/atualizacoes/app/atualizacao.json";
    public static final int UPDATE_IDLE_MINUTES = 5;
}
