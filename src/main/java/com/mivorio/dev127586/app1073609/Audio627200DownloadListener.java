package com.mivorio.dev127586.app1073609;

/**
 * Passes download results for one AudioItem back to Audio627200.
 */
final class Audio627200DownloadListener implements Downloader.Listener
{
    final Audio627200 this$0;
    final AudioItem val$a;

    Audio627200DownloadListener(Audio627200 audio627200, AudioItem audioitem)
    {
        this$0 = audio627200;
        val$a = audioitem;
    }

    @Override
    public final void onDownloadFinished(DownloadResult downloadresult)
    {
        Audio627200.access$3300(this$0, val$a, downloadresult);
    }

    @Override
    public final void onDownloadStatus(String s, int i)
    {
        // Only status codes -3 and -1 store the message. All other codes are ignored.
        if (i == -3 || i == -1)
        {
            this$0.downloadErrorMessage = s;
        }
    }
}
