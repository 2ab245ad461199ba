/*
 * Callbacks for the outcomes of requests, each keyed by the request id that started it; failures
 * give the id and sometimes a code, while answers carry text, a name, a Terrain result or a Vector
 * of results.
 */
package unnamed;

import java.util.Vector;

public interface GameListener {
    void onRecordFailed(int requestId);
    void onRecommendationsFailed(int requestId);
    void onValueRefused(int requestId);
    void onSubmitFailed(int requestId);
    void onValueAccepted(int requestId, int code);
    void onNicknameFailed(int requestId, int code);

    /**
     * The only callback here that takes no request id.
     */
    void showMessage(String message);
    void onSubmitAnswered(int requestId, int code, String text);
    void onQueryAnswered(int requestId, int code, String text);
    void onNicknameReceived(int requestId, String name);

    void onRecordReceived(int requestId, Terrain result, String text, int code);

    void onRecommendationsReceived(int requestId, Vector results);

    void onLookupAccepted(int requestId, String name, String message);

    void onLookupRefused(int requestId, String text, int code);
}
