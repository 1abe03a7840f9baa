/*
 * Runs as a Runnable with no lookup result, so only the item captured at construction supplies
 * data. The rest of the dialog sequence matches AudioPlayerActivity$17 step for step.
 */
package com.lantavel.mariahcarey.christmas;

/**
 * Fills track info with only the item's title and path, leaving the other fields empty,
 * then shows dialog 2.
 */
final class AudioPlayerActivity$18 implements Runnable
{
    final AudioItem item;
    final Audioplayer_1578288887_9ad62105b1_b659d260cc owner;

    AudioPlayerActivity$18(final Audioplayer_1578288887_9ad62105b1_b659d260cc owner1, final AudioItem item1)
    {
        owner = owner1;
        item = item1;
    }

    @Override
    public final void run()
    {
        owner.removeDialog(3);
        Audioplayer_1578288887_9ad62105b1_b659d260cc.resetInfoDialog(owner);
        owner.infoTitle = item.title;
        owner.infoArtist = "";
        owner.infoAlbum = "";
        owner.infoYear = "";
        owner.infoComment = "";
        owner.infoPath = item.path;
        Audioplayer_1578288887_9ad62105b1_b659d260cc.updateInfoDialog(owner);
        // Same order as in AudioPlayerActivity$17: the flag is set, then refreshInfoState runs,
        // then dialog 2 is shown.
        owner.infoDialogRequested = true;
        Audioplayer_1578288887_9ad62105b1_b659d260cc.refreshInfoState(owner);
        owner.showDialog(2);
    }
}
