/*
 * Supplies the message center table: it maps section numbers to lists in MessageSources and builds
 * each header and row view. Section 0 is a text header that counts new messages and has no rows.
 * Sections 1 to 3 hold received gifts, group invites and part requests. Sections 4 to 6 exist only
 * when RPG_STORY() is true, and their rows come from the activity's getViewExtra. A recycled
 * convertView is cast to the view type the section created, so each section must get back a view
 * of its own type.
 */
package com.belratix.dolphin.activity;

import android.graphics.Color;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.belratix.app.R;
import com.belratix.app.activity.MessageCenterActivity;
import com.belratix.app.view.NeighborRequestRowView;
import com.belratix.base.StormHashMap;
import com.belratix.base.util.ResourceHelper;
import com.belratix.base.util.S8Bitmap;
import com.belratix.base.view.TableViewAdapter;
import com.belratix.dolphin.AppBase;
import com.belratix.dolphin.controllers.helpers.MessageSources;
import com.belratix.dolphin.model.ReceivedGiftItem;
import com.belratix.dolphin.view.PartRequestRowView;
import com.belratix.dolphin.view.ReceivedGiftRowView;

class MessageCenterActivityAdapter extends TableViewAdapter {
	
	private MessageSources messageSources;
	private MessageCenterActivityBase messageCenterActivity;
	
	MessageCenterActivityAdapter(MessageCenterActivityBase activity) {
		messageCenterActivity = activity;
		// The MessageSources object is taken once here and then read for every row count and row.
		messageSources = MessageCenterActivity.messageSources();
	}
	
	@Override
	protected int getSections() {
		// Four sections normally; RPG_STORY adds sections 4 to 6 for attacks, protection events
		// and hitlist news.
		return AppBase.RPG_STORY() ? 7 : 4;
	}

	@Override
	protected int getRows(int section) {
		// Section 0 and any unlisted section report zero rows.
		return section == 1 ? messageSources.receivedGifts.size() :
			section == 2 ? messageSources.groupInvites.size() :
			section == 3 ? messageSources.partRequests.size() : 
			section == 4 ? messageSources.attacks.size() :
			section == 5 ? messageSources.protectionEvents.size() :
			section == 6 ? messageSources.hitlistNews.size() : 0;
	}
	
	@Override
	protected View getHeader(int section, View convertView, ViewGroup parent) {
		// Section 0's header is the message counter; a reused convertView is assumed to be the
		// TextView made here.
		if (section == 0) {
			// message counter
			TextView headerView;
			if (convertView == null) {
				headerView = new TextView(messageCenterActivity);
				headerView.setClickable(true);
			} else
				headerView = (TextView)convertView;

			headerView.setGravity(Gravity.CENTER_VERTICAL | Gravity.LEFT);
			headerView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 12f);
			// White text with CRIME_STORY, black otherwise.
			headerView.setTextColor(AppBase.CRIME_STORY() ? Color.WHITE : Color.BLACK);			
			headerView.setBackgroundColor(Color.TRANSPARENT);
			headerView.setText("  You have " + messageCenterActivity.newMessagesCount() + " messages.");
			
			return headerView;
		} else {
			ImageView headerView;
			if (convertView == null) {
				headerView = new ImageView(messageCenterActivity);
				headerView.setClickable(true);
			} else
				headerView = (ImageView)convertView;
	
			// Sections 1 to 3 use compiled drawable ids, while 4 to 6 are looked up by name; any
			// section number from 6 up falls to the hitlist image.
			if (section == 1)
				S8Bitmap.setImageResource(headerView, R.drawable.section_header_pending_gifts);
			else if (section == 2)
				S8Bitmap.setImageResource(headerView, R.drawable.section_header_neighbor_requests);
			else if (section == 3)
				S8Bitmap.setImageResource(headerView, R.drawable.section_header_materials_requests);
			else if (section == 4)
				S8Bitmap.setImageResource(headerView, ResourceHelper.getDrawable("section_header_received_attacks"));
			else if (section == 5)
				S8Bitmap.setImageResource(headerView, ResourceHelper.getDrawable("section_header_defend"));
			else
				S8Bitmap.setImageResource(headerView, ResourceHelper.getDrawable("section_header_hitlist_news"));
				
			return headerView;
		}
	}
	
	@Override
	protected boolean showHeaderForEmptySection(int section) {
		// Only the counter header is shown when its section is empty, so the message count stays
		// visible with no rows anywhere.
		return section == 0;
	}
	
	@Override
	protected View getView(int section, int row, View convertView, ViewGroup parent) {
		// A section outside 1 to 6 returns convertView as it was, which may be null; section 0
		// never reaches here because it has no rows.
		View cell = convertView;
	
		if (section == 1) {

			if (cell == null)
				cell = new ReceivedGiftRowView(messageCenterActivity);

			ReceivedGiftRowView rgrw = (ReceivedGiftRowView)cell;
			
			// Set on every bind because a recycled row may have been bound before.
			rgrw.pageSource = messageCenterActivity;
			
			ReceivedGiftItem receivedGiftItem = (ReceivedGiftItem)messageSources.receivedGifts.get(row);		
	
			rgrw.setWithReceivedGiftItem(receivedGiftItem);	
			
		} else if (section == 2) {

			if (cell == null) {
				cell = new NeighborRequestRowView(messageCenterActivity);	
			}
			
			NeighborRequestRowView nrc = (NeighborRequestRowView)cell;
			StormHashMap rowData = (StormHashMap)messageSources.groupInvites.get(row);
			nrc.setWithRequestItem(rowData);
			
		} else if (section == 3) {

			if (cell == null) {
				cell = new PartRequestRowView(messageCenterActivity);	
			}
			
			PartRequestRowView prrv = (PartRequestRowView)cell;
			StormHashMap rowData = (StormHashMap)messageSources.partRequests.get(row);
			prrv.setWithRequestItem(rowData);
			
		} else if (section >= 4 && section <= 6) {
			// extra sections are built by the activity
			cell = messageCenterActivity.getViewExtra(section, row, convertView, parent, messageSources);
		}

		return cell;
	}
}
