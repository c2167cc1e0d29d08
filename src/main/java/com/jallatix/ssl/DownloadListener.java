package com.jallatix.ssl;

/**
 * Callbacks reported against a DownloadTask; each method receives the task it concerns.
 */
public interface DownloadListener{ 

void onStatus(DownloadTask downloadTask, int status);

void onFailure(DownloadTask downloadTask);

void onClick(DownloadTask downloadTask);

void onShow(DownloadTask downloadTask);

void onClose(DownloadTask downloadTask);

void onError(DownloadTask downloadTask);

void onProgress(Integer progress, DownloadTask downloadTask); 

void onLoaded(DownloadTask downloadTask) ;

void onSuccess(DownloadTask downloadTask);

}
