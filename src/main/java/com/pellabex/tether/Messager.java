package com.pellabex.tether;

/**
 * Shows notices and dialogs to the user.
 */
interface Messager {
    void showMessage(String title, String message);

    void showErrorMessage(String title, String message);

    /**
     * Tells the user of a fatal error and ends the program.
     */
    void showAbortMessage(String message);

    void showErrorDialog(String title, String message);
}
