package jp.quatenex.linecard.android.template;

/**
 * テンプレートデータ変換用パーサ。
 */
public interface TemplateParser {

    /**
     * テンプレートデータを解析してテンプレートモデルを生成する。
     * @param context テンプレートContext
     * @return テンプレート構造モデル
     */
    public TemplateModel parse(TemplateContext context);
}
