package com.garsadex.ssl.service.line;

/**
 * Callback of a line selection task.
 */
public interface SelectLineCallback {
    void onSelectLineSuccess(LineResult result, boolean lineChanged);

    void onSelectLineFailed(int code);
}
