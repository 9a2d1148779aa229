package com.ak2.pikamber;

import com.ak2.pikamber.core.Article;

/** The lines that let a worker recognise a looked-up article. */
final class ArticlePresentation {
    private ArticlePresentation() {
    }

    /** A null article is a barcode that the loaded catalog lacks. */
    static String details(Article article) {
        if (article == null) return "Barkod nije pronađen u šifarniku.";
        return article.getName() + "\nŠifra: " + article.getCode() + "\nMPC: " + article.getMpc();
    }
}
