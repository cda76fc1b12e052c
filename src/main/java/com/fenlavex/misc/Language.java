/*
 * Holds the user-facing text as shared static strings that setLanguage fills for one language at a
 * time. Callers must run setLanguage before reading any field, because until then NAMING, YES and
 * NO are null and the three NOTIFICATION slots are null too.
 */
package com.fenlavex.misc;

/**
 * Class to support multiple languages
 */
public class Language {
    public static String NAMING, YES, NO;
    /**
     * Fixed to three slots, filled per language as 0 hungry, 1 dirty and 2 tired.
     */
    public static String[] NOTIFICATION = new String[3];


    public static void setLanguage(String language) {
        // contains matches a code inside a longer tag, so "pt_BR" selects Portuguese. The checks
        // run in order and the first match wins. A null language throws NullPointerException.
        if (language.contains("pt")) {
            NAMING = "Nome do seu Bear";
            YES = "sim";
            NO = "nenhuma";
            NOTIFICATION[2] = "está cansado!";
            NOTIFICATION[1] = "está sujo!!";
            NOTIFICATION[0] = "está com fome!";
        } else if (language.contains("es")) {
            NAMING = "El nombre de su Bear";
            YES = "sí";
            NO = "no";
            NOTIFICATION[2] = "es cansado!";
            NOTIFICATION[1] = "es sucio!";
            NOTIFICATION[0] = "está hambriento!";
        } else if (language.contains("ru")) {
            NAMING = "Назовите ваш Bear";
            YES = "Да";
            NO = "Нет";
            NOTIFICATION[2] = "устал!";
            NOTIFICATION[1] = "грязный!";
            NOTIFICATION[0] = "голоден!";
        } else if (language.contains("pl")) {
            NAMING = "Nazwij Bear";
            YES = "Tak";
            NO = "Nie";
            NOTIFICATION[2] = "jest zmęczony!";
            NOTIFICATION[1] = "jest brudny!";
            NOTIFICATION[0] = "jest głodny!";
        } else //English - Any other language
        {
            NAMING = "Name your Bear";
            YES = "Yes";
            NO = "No";
            NOTIFICATION[2] = "is tired!";
            NOTIFICATION[1] = "is Dirty!";
            NOTIFICATION[0] = "is hungry!";
        }
    }

}
