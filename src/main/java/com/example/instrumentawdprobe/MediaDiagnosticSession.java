/*
 * Turns the saved diagnostic session id and the one just returned into a status line: no scenario
 * started, the same session, or a changed session whose earlier events are lost.
 */
package com.example.instrumentawdprobe;

final class MediaDiagnosticSession {
    static String describe(String savedSession, String currentSession) {
        if (savedSession == null || savedSession.isEmpty()) {
            return "Снимок без начатого сценария; отсутствие событий не доказывает отказ кнопок.\n";
        }
        if (savedSession.equals(currentSession)) {
            return "Тот же процесс и сценарий MediaBridge.\n";
        }
        return "ВНИМАНИЕ: процесс или сценарий MediaBridge изменился. Предыдущая запись потеряна; начните сценарий заново.\n";
    }
}
