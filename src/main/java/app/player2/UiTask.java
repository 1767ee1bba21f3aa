/*
 * Deferred steps for the app's screens and player; each opcode is one case, with its arguments in
 * first, second and third. Opcodes 6, 14 and 15 fetch or read data and then post a follow-up with
 * runOnUiThread; opcode 6 posts this class again with opcode 10. Most UI cases first check that
 * the activity is alive and that the playlist they started for is still the active one, compared
 * by reference. Late results from a replaced playlist are therefore dropped.
 */
package app.player2;

import app.audio.TaskRunnable;
import app.collect.ChannelRepository;
import app.collect.ChannelSource;
import app.collect.EntryList;
import app.engine.ExoPlayer;
import app.engine.PlayerHolder;
import app.media.LoadHolder;
import app.playback.PeriodInfo;
import app.playback.Player;
import app.player.PlayerSession;
import app.player.TrackSelectionHelper;
import app.player.UiRunnable;
import app.ui.AppUi;
import app.ui.Account;
import app.ui.CatalogueClickListener;
import app.ui.CategoryItem;
import app.ui.GuideResult;
import app.ui.Background;
import app.ui.LabelValue;
import app.ui.PlaylistStore;
import app.ui.StatusUpdater;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.net.Uri;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.concurrent.ExecutorService;

import org.json.JSONObject;

import uk.syrizo.tv.CatalogueActivity;
import uk.syrizo.tv.DetailsActivity;
import uk.syrizo.tv.LiveActivity;
import uk.syrizo.tv.MainActivity;
import uk.syrizo.tv.PlaylistActivity;
import uk.syrizo.tv.vpn.VpnActivity;

/**
 * Runnable whose work is selected by the opcode; the three objects are the arguments it captured.
 */
public final class UiTask implements Runnable {
    public final int opcode; public final Object first; public final Object second; public final Object third;
    public UiTask(Object first, Object second, Object third, int opcode) { this.opcode = opcode; this.first = first; this.second = second; this.third = third; }
    @Override
    @SuppressWarnings({"unchecked","rawtypes"})
    public void run() { switch (opcode) {
        // Opcode 0 forwards a downstream format change, using the window index and period id from
        // the LoadHolder.
        case 0: { LoadHolder metadata = (LoadHolder) first; ((LoadEventListener) second).onDownstreamFormatChanged(metadata.windowIndex, metadata.mediaPeriodId, (MediaLoadData) third); break; }
        // fetching is cleared before any check, so a later load can start even when this result is
        // dropped. A null result or an outdated generation means the playlist changed after the
        // load began, and titles are then reloaded only while the screen is resumed. The layout is
        // built on first arrival; after that it is refreshed only when categories or streams are
        // new objects.
        case 1: { CatalogueActivity activity = (CatalogueActivity) first; activity.fetching = false; if (activity.isFinishing() || activity.isDestroyed() || activity.store.activePlaylist != second) return; GuideResult result = (GuideResult) third; if (result == null || result.generation != activity.store.getGeneration(activity.store.activePlaylist)) { if (activity.resumed) activity.loadTitles(); return; } boolean liveChanged = activity.categories != result.categories || activity.streams != result.streams; activity.categories = result.categories; activity.streams = result.streams; activity.loadingTitles = false; if (activity.titleList == null) { activity.collectAdultCategories(); activity.buildLayout(); } else if (liveChanged) { activity.collectAdultCategories(); activity.reloadCounts(); activity.refreshCategories(); activity.refreshTitles(); } break; }
        // With no list shown yet, the screen is replaced by an error message and a retry button.
        // If a list is already shown, it stays, and a toast appears only while the screen is
        // resumed.
        case 2: { CatalogueActivity activity = (CatalogueActivity) first; activity.fetching = false; if (activity.isFinishing() || activity.isDestroyed() || activity.store.activePlaylist != second) break; if (activity.titleList == null) { String message = ((Exception) third).getMessage(); ViewGroup root = AppUi.createHeroScreen(activity, "LIBRARY", activity.screenTitle); TextView label = AppUi.createLabel(activity, "This library could not be loaded.\n" + message, 17f, AppUi.textSecondaryColor); label.setGravity(Gravity.CENTER); root.addView(label, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1f)); View retry = AppUi.createButton(activity, "Try again", true); retry.setOnClickListener(new CatalogueClickListener(activity, 0)); LinearLayout.LayoutParams lp=new LinearLayout.LayoutParams(AppUi.dpToPx(activity,220f),AppUi.dpToPx(activity,52f)); lp.gravity=Gravity.CENTER; root.addView(retry, lp); activity.setContentView(root); } else if (activity.resumed) { activity.loadingTitles=false; AppUi.showToast(activity, "Could not refresh titles. Showing the saved list."); } break; }
        // The old row index is read before selectedCategory changes, so that row can be redrawn
        // afterwards. Search is then cleared, the choice is saved per content type, and the title
        // list returns to the top with no selection.
        case 3: { CatalogueActivity activity = (CatalogueActivity) first; View view=(View)second; LabelValue item=(LabelValue)third; if(!view.isFocused()||item.value.equals(activity.selectedCategory)) return; int restoreIndex = activity.indexOfCategory(activity.selectedCategory); activity.clearSearch(); activity.selectedCategory = item.value; activity.selectedLabel = item.label; activity.store.saveCategory(activity.contentType, activity.selectedCategory); AppUi.flashView(activity.titleList); activity.refreshTitles(); if(activity.titleList!=null){activity.titleList.selectedIndex=-1; activity.titleList.scrollToPosition(0);} activity.bindCategory((LinearLayout)view,item); if(restoreIndex>=0)activity.categoryAdapter.notifyItemChanged(restoreIndex); break; }
        // Cast is shown only if the screen still shows the content id it was fetched for.
        case 4: { DetailsActivity activity = (DetailsActivity) first; if(((String)second).equals(activity.contentId) && activity.castContainer!=null){activity.castLabel.setVisibility(View.VISIBLE); activity.castContainer.setVisibility(View.VISIBLE); activity.showCast((ArrayList)third);} break; }
        // If no focus name was saved and focus already sits on something other than a ScrollView,
        // the existing focus is left alone.
        case 5: { DetailsActivity activity = (DetailsActivity) first; String finalFocusedView = (String) second; if(finalFocusedView == null && activity.getCurrentFocus() != null && !(activity.getCurrentFocus() instanceof ScrollView)) return; ((View)third).requestFocus(); break; }
        // Fetches up to 8 short guide entries and caches them under the account signature. Any
        // failure yields an empty JSONObject, so opcode 10 is always posted and receives an
        // object.
        case 6: { LiveActivity activity = (LiveActivity) first; Account accountRef = (Account) second; String sid = (String)third; JSONObject response = null; try { response = Background.fetchJson(Background.buildPlayerApiUrl(accountRef, "get_short_epg&stream_id=" + Uri.encode(sid) + "&limit=8")); activity.guideCache.cacheEpg(accountRef.signature, sid, response, false); } catch (Exception e) { response = new JSONObject(); } activity.runOnUiThread(new UiTask(activity, sid, response, 10)); break; }
        // An outdated generation starts a fresh load through TaskRunnable opcode 17. While the
        // activity is stopped, the data is kept and the rebuild is deferred through pendingReload.
        case 7: { LiveActivity activity = (LiveActivity) first; if(activity.isFinishing()||activity.isDestroyed()||activity.appStore.activePlaylist!=second) return; GuideResult result=(GuideResult)third; if(result==null||result.generation!=activity.appStore.getGeneration(activity.appStore.activePlaylist)){Background.executor.execute(new TaskRunnable(activity,activity.appStore.activePlaylist,17));return;} activity.categories=result.categories; activity.channels=result.streams; if(activity.stopped)activity.pendingReload=true; else activity.buildLayout(); break; }
        case 8: { LiveActivity activity = (LiveActivity) first; if(!activity.isFinishing()&&!activity.isDestroyed()&&activity.appStore.activePlaylist==second){String message=((Exception)third).getMessage(); ViewGroup root=AppUi.createHeroScreen(activity,"LIVE","Not available"); TextView label=AppUi.createLabel(activity,"Live channels could not be loaded.\n"+message,17f,AppUi.textSecondaryColor); label.setGravity(Gravity.CENTER); root.addView(label,new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,0,1f)); activity.setContentView(root);} break; }
        // Same pattern as opcode 3, but for live categories, saved under "live".
        case 9: { LiveActivity activity = (LiveActivity) first; View view=(View)second; CategoryItem item=(CategoryItem)third; if(!view.isFocused()||item.id.equals(activity.selectedCategory))return; int restore=activity.indexOfCategory(activity.selectedCategory); activity.clearSearch(); activity.selectedCategory=item.id; activity.appStore.saveCategory("live",activity.selectedCategory); AppUi.flashView(activity.channelList); activity.refreshChannelList(); activity.scrollToSelected(); activity.bindCategoryRow((LinearLayout)view,item); if(restore>=0)activity.categoryAdapter.notifyItemChanged(restore); break; }
        // The guide is shown only if it was fetched for the pending stream, or for the current
        // stream when none is pending. For example, a reply for stream 12 is dropped once stream
        // 15 is pending.
        case 10: { LiveActivity activity = (LiveActivity) first; JSONObject stream=activity.pendingStream!=null?activity.pendingStream:activity.currentStream; if(stream!=null && ((String)second).equals(stream.optString("stream_id"))) activity.showNowNext((JSONObject)third); break; }
        // If the save throws IllegalStateException, only a toast appears; the home layout is
        // rebuilt either way.
        case 11: { MainActivity activity = (MainActivity) first; Account account = (Account) second; if (activity.appState.activePlaylist != account || activity.isFinishing() || activity.isDestroyed()) break; account.expires = (String) third; try { activity.appState.savePlaylist(account); } catch (IllegalStateException unavailable) { AppUi.showToast(activity, "Could not securely update the saved playlist."); } activity.buildHomeLayout(); break; }
        case 12: { PlaylistActivity activity = (PlaylistActivity) first; if(!activity.isFinishing()&&!activity.isDestroyed()){Button button=(Button)second; button.setEnabled(true); button.setText("Save"); AppUi.setButtonIcon(activity,button,33,AppUi.focusColor); ((TextView)third).setText("Could not securely save the playlist. Existing data has been preserved. Try again."); ((TextView)third).setVisibility(View.VISIBLE);} break; }
        // The keyboard is hidden using the button's window token before the dialog closes.
        case 13: { PlaylistActivity activity = (PlaylistActivity) first; ((InputMethodManager)activity.getSystemService(Context.INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(((Button)second).getWindowToken(),0); ((AlertDialog)third).dismiss(); activity.refreshPlaylists(); break; }
        // A remote version is accepted only if it is usable and its versionCode is above the
        // installed one. A fetch or parse failure returns without touching prefs. Otherwise
        // update_pending_code is written, as 0 when nothing newer exists.
        case 14: { UrlEntry latest=null; try { JSONObject updateJson = new JSONObject(Background.fetchText(System.getProperty("update.secure_base", "https://203.0.113.10") + "/downloads/dl/update.json")); UrlEntry needed=new UrlEntry(updateJson); if(needed.isUsable()&&needed.versionCode>AppUi.getVersionCode((Activity) first)) latest=needed; } catch (Exception ignore) { return; } Activity activity = (Activity) first; final UrlEntry finalUpdate=latest; ((PlaylistStore)second).prefs.edit().putLong("update_pending_code",finalUpdate==null?0:finalUpdate.versionCode).apply(); if(finalUpdate!=null)activity.runOnUiThread(new TaskRunnable(activity,(StatusUpdater)third,19)); break; }
        // Reading stops with an IOException once the total would exceed 65536 bytes: with 63488
        // bytes held, a 4096-byte chunk makes 67584 and throws. Any failure posts UiRunnable
        // opcode 14 instead of the text, and the pool is shut down in every case.
        case 15: { VpnActivity activity=(VpnActivity)first; ExecutorService pool=(ExecutorService)third; try { try (InputStream stream=activity.getContentResolver().openInputStream((Uri)second); ByteArrayOutputStream output=new ByteArrayOutputStream()) { byte[] buffer=new byte[4096]; int read; while((read=stream.read(buffer))!=-1){ if(output.size()+read>64*1024) throw new IOException(); output.write(buffer,0,read);} String text=new String(output.toByteArray(), StandardCharsets.UTF_8); activity.runOnUiThread(new TaskRunnable(activity,text,20)); } } catch(Exception failure){activity.runOnUiThread(new UiRunnable(14,activity));} finally{pool.shutdown();} break; }
        // currentItem and pendingItem are set only when entries is non-empty. lastItem is resolved
        // only while it is still null, so an earlier resolution is kept.
        default: { PlayerHolder playerHolder = (PlayerHolder) first; EntryList entries = ((ChannelSource) second).entries(); PlayerSession app = playerHolder.session; Player planner = app.player; TrackSelectionHelper engine = app.helper; engine.candidates = ChannelRepository.fromEntries(entries); if(!entries.isEmpty()){engine.currentItem=(AdPeriodId)entries.get(0); engine.pendingItem=(AdPeriodId)third;} if((AdPeriodId)engine.lastItem==null)engine.lastItem=TrackSelectionHelper.resolvePeriod(planner,(ChannelRepository)engine.candidates,(AdPeriodId)engine.currentItem,(PeriodInfo)engine.player); engine.updateSelection(((ExoPlayer)planner).currentTracks()); break; }
    } }
}
