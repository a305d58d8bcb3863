package com.lanvora.crm.atracker.listener;

import java.util.List;

public interface LoaderListener<T> {
    void onLoaderResult(List<T> result);

    void onLoaderError(String errorText);
}
