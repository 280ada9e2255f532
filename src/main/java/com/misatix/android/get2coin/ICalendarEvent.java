/*
 * Models a calendar invitation carried as iCalendar-style text inside notes stored by DataAdapter.
 * initNew fills a fresh event for a contact or chat group, toText renders it as a METHOD:REQUEST
 * block, and initFromText parses REQUEST or REPLY text back into an instance. When a REPLY is
 * parsed, the stored REQUEST note with the same organizer and UID is loaded, merged through
 * updateEventWithReply and written back. setMyAttendStatus changes the local user's status,
 * rewrites the stored invitation, and stores and sends a REPLY note to the organizer. The
 * attendees list and the sequence number are the state these steps share.
 */
package com.misatix.android.get2coin;

import android.database.Cursor;
import android.location.Location;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

public class ICalendarEvent {
    String UID;
    String eventDescription;
    String creator;
    /**
     * Compared in updateEventWithReply and raised when the organizer merges a reply; written as
     * SEQUENCE in both the request and the reply text.
     */
    int sequence;
    /**
     * Stays null after initFromText if no ATTENDEE line was read; toText, getMyAttendStatus and
     * setMyAttendStatus iterate it without a null check.
     */
    ArrayList<Attendee> attendees;
    String name;
    Date startDate;
    Date endDate;
    String location;
    Location locationCoords;
    public ICalendarEvent initNew(String userid) {
        // The UID is 12 random characters from XMPPPhonenumber.getRandomString plus a fixed domain
        // suffix.
        UID =  String.format("%s@calendar.example", XMPPPhonenumber.getRandomString(12));
        sequence = 0;
        // The organizer is the local user and is listed first with status ACCEPTED; the other
        // attendees start with a null status, which toText writes as a bare ATTENDEE line.
        creator = App.XMPPGlobals.getMyXmppUserid();
        attendees = new ArrayList<>();
        Attendee att = new Attendee();
        att.userid = creator;
        att.status = "ACCEPTED";
        attendees.add(att);
        // When getBoolFromContactDBbyUserid(userid, 19) is true, userid is handled as a chat group
        // and each member returned by getChatGroupUsers becomes an attendee; otherwise userid
        // itself is the single other attendee.
        if (XMPPTransfer.getBoolFromContactDBbyUserid(userid, 19)) {
            new XMPPTransfer(false);
            XMPPTransfer.GroupMember[] res = XMPPTransfer.getChatGroupUsers(userid);
            for (XMPPTransfer.GroupMember user : res) {
                att = new Attendee();
                att.userid = user.userid;
                attendees.add(att);
            }
        } else {
            att = new Attendee();
            att.userid = userid;
            attendees.add(att);
        }
        // Resets the descriptive fields so a reused instance keeps nothing from an earlier event;
        // returning this lets the call be chained after the constructor.
        name = null;
        eventDescription = null;
        startDate = null;
        endDate = null;
        location = null;
        locationCoords = null;
        return this;
    }

    static ICalendarEvent initFromText(String txt) {
        String str;
        List<String> ss = Arrays.asList(txt.split("\n"));
        ICalendarEvent calendarEvent = new ICalendarEvent();
        // parser state: 0 start, 1 in VCALENDAR, 2/4 REQUEST/REPLY header, 3/5 inside VEVENT of REQUEST/REPLY
        int i = 0;
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMdd'T'HHmmss'Z'");
        dateFormat.setTimeZone(TimeZone.getTimeZone("GMT"));
        // Example walk: BEGIN:VCALENDAR moves to 1, METHOD:REPLY to 4 and BEGIN:VEVENT to 5; lines
        // such as PRODID or VERSION seen in states 0, 1, 2 or 4 match no branch and are skipped.
        for (int lineIdx = 0; lineIdx < ss.size(); lineIdx++) {
            str = ss.get(lineIdx);
            if (str != null) {
                if (i == 0 && str.startsWith("BEGIN:VCALENDAR")) {
                    ++i;
                    continue;
                }
                if (i == 1 && str.startsWith("METHOD:REQUEST")) {
                    i = 2;
                    continue;
                }
                if (i == 1 && str.startsWith("METHOD:REPLY")) {
                    i = 4;
                    continue;
                }
                if ((i == 2 || i == 4) && str.startsWith("BEGIN:VEVENT")) {
                    ++i;
                    continue;
                }
                // Checked in every state, so the first END:VEVENT ends parsing and later lines,
                // including any second VEVENT, are ignored.
                if (str.startsWith("END:VEVENT"))
                    break;
                if (i == 3) {
                    // The key ends at the first colon, so values may hold colons: ORGANIZER:a:b
                    // gives creator "a:b". A line that starts with a colon or has none is skipped.
                    int n = str.indexOf(":");
                    if (n > 0) {
                        String lstr = str.substring(0, n);
                        String rstr = str.substring(n+1);
                        if (lstr.equals("UID")) {
                            calendarEvent.UID = rstr;
                        } else if (lstr.equals("ORGANIZER")) {
                            calendarEvent.creator = rstr;
                        } else if (lstr.startsWith("ATTENDEE")) {
                            Attendee att = new Attendee();
                            att.userid = rstr;
                            for (String s: lstr.split(";")) {
                                if (s.startsWith("PARTSTAT="))
                                    att.status = s.substring(9);
                            }
                            if (calendarEvent.attendees == null)
                                calendarEvent.attendees = new ArrayList<>();
                            calendarEvent.attendees.add(att);
                        } else if (lstr.equals("DESCRIPTION")) {
                            // Turns the two-character sequence backslash-n back into a newline,
                            // reversing the escaping done in toText.
                            calendarEvent.eventDescription = rstr.replace("\\n","\n");
                        } else if (lstr.equals("SUMMARY")) {
                            calendarEvent.name = rstr;
                        } else if (lstr.equals("DTSTART")) {
                            // Dates are read as UTC in the yyyyMMdd'T'HHmmss'Z' form; a value that
                            // fails to parse leaves the field null.
                            try {
                                calendarEvent.startDate = dateFormat.parse(rstr);
                            } catch (ParseException e) {
                            }
                        } else if (lstr.equals("DTEND")) {
                            try {
                                calendarEvent.endDate = dateFormat.parse(rstr);
                            } catch (ParseException e) {
                            }
                        } else if (lstr.equals("LOCATION")) {
                            calendarEvent.location = rstr;
                        } else if (lstr.equals("GEO")) {
                            // Needs exactly two parts separated by a semicolon; commas become
                            // dots, so "48,1;11,5" gives latitude 48.1 and longitude 11.5.
                            List<String> coords = Arrays.asList(rstr.split(";"));
                            if (coords.size() == 2) {
                                calendarEvent.locationCoords = new Location("me");
                                calendarEvent.locationCoords.setLatitude(Double.parseDouble(coords.get(0).replace(',','.')));
                                calendarEvent.locationCoords.setLongitude(Double.parseDouble(coords.get(1).replace(',','.')));
                            }

                        } else if (lstr.equals("SEQUENCE")) {
                            // A non-numeric value throws NumberFormatException out of
                            // initFromText.
                            calendarEvent.sequence = Integer.parseInt(rstr);
                        }
                    }
                } else if (i == 5) {
                    int n = str.indexOf(":");
                    if (n > 0) {
                        String lstr = str.substring(0, n);
                        String rstr = str.substring(n+1);
                        if (lstr.equals("UID")) {
                            calendarEvent.UID = rstr;
                        } else if (lstr.equals("ORGANIZER")) {
                            calendarEvent.creator = rstr;
                        } else if (lstr.startsWith("ATTENDEE")) {
                            Attendee att = new Attendee();
                            att.userid = rstr;
                            for (String s: lstr.split(";")) {
                                if (s.startsWith("PARTSTAT="))
                                    att.status = s.substring(9);
                            }
                            if (calendarEvent.attendees == null)
                                calendarEvent.attendees = new ArrayList<>();
                            calendarEvent.attendees.add(att);
                        } else if (lstr.equals("SEQUENCE")) {
                            calendarEvent.sequence = Integer.parseInt(rstr);
                        }
                    }
                }
            }
        }
        // Looks for the marker anywhere in the raw text, not only in the parsed header.
        if (txt.contains("METHOD:REPLY")) {
            if (calendarEvent.UID != null) {
                DataAdapter adapter = new DataAdapter();
                adapter.open(false);
                // Single quotes are doubled for the SQL literal, and the UID is also escaped for
                // LIKE with backslash as the escape character, so a % or _ in it matches
                // literally.
                String creatorSql = calendarEvent.creator == null ? null : calendarEvent.creator.replace("'", "''");
                String uidSql = calendarEvent.UID.replace("'", "''")
                        .replace("\\", "\\\\").replace("%", "\\%").replace("_", "\\_");
                // Matches notes from the reply's organizer whose text contains METHOD:REQUEST
                // followed later by UID:<uid>.
                Cursor c = adapter.fetchAllBotherMeNotesWhere(String.format(
                        "%s = '%s' AND %s LIKE '%%METHOD:REQUEST%%UID:%s%%' ESCAPE '\\'", "msgFrom",
                        creatorSql, "text", uidSql));
                // moveToLast takes the last row of the result, and the original invitation is
                // parsed from that note's text.
                if (c.moveToLast()) {
                    DataAdapter.BotherMeNoteInfo note = DataAdapter.createBotherMeNoteInfoFromCursor(c);
                    ICalendarEvent origEvent = ICalendarEvent.initFromText(note.getText());
                    if (origEvent.updateEventWithReply(calendarEvent)) {
                        // The sequence is raised only when the local user is the organizer; any
                        // other copy keeps the number it received.
                        if (origEvent.creator.equals(App.XMPPGlobals.getMyXmppUserid()))
                            ++origEvent.sequence;
                        // The merged invitation is re-rendered with toText and replaces the stored
                        // note's text.
                        note.setText(origEvent.toText());
                        adapter.updateBotherMeNote(note);
                    }
                }
                // The cursor and the adapter are closed whether or not a match or a change was
                // found.
                c.close();
                adapter.close();
            }
        }
        return calendarEvent;
    }
    /**
     * Always renders METHOD:REQUEST. UID, ORGANIZER and each attendee are always written, so
     * attendees must not be null, while the optional fields are written only when non-null.
     */
    String toText() {
        String txt = String.format("BEGIN:VCALENDAR\nMETHOD:REQUEST\nPRODID:%s\nVERSION:2.0\nBEGIN:VEVENT\n", "-//Example Corp//Calendar//EN");
        txt += String.format("UID:%s\nORGANIZER:%s\n", UID, creator);
        for (Attendee att: attendees) {
            if (att.status != null)
                txt += String.format("ATTENDEE;PARTSTAT=%s:%s\n", att.status, att.userid);
            else
                txt += String.format("ATTENDEE:%s\n", att.userid);
        }
        if (name != null)
            txt += String.format("SUMMARY:%s\n", name);
        // Drops carriage returns and writes newlines as backslash-n so the description stays on
        // one line, which initFromText reverses.
        if (eventDescription != null)
            txt += String.format("DESCRIPTION:%s\n", eventDescription.replace("\r","").replace("\n","\\n"));
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMdd'T'HHmmss'Z'");
        dateFormat.setTimeZone(TimeZone.getTimeZone("GMT"));
        if (startDate != null)
            txt += String.format("DTSTART:%s\n", dateFormat.format(startDate));
        if (endDate != null)
            txt += String.format("DTEND:%s\n", dateFormat.format(endDate));
        if (location != null)
            txt += String.format("LOCATION:%s\n", location);
        // Locale.US keeps a dot as the decimal separator, with six places, so a latitude of 48.1
        // becomes 48.100000.
        if (locationCoords != null)
            txt += String.format(Locale.US, "GEO:%.6f;%.6f\n", locationCoords.getLatitude(), locationCoords.getLongitude());
        txt += String.format("SEQUENCE:%d\nEND:VEVENT\nEND:VCALENDAR\n", sequence);
        return txt;
    }
    /**
     * Returns the status of the first attendee whose userid equals the local XMPP userid, or null
     * when there is no such attendee or its status is unset.
     */
    public String getMyAttendStatus() {
        for (Attendee att: attendees) {
            if (att.userid.equals(App.XMPPGlobals.getMyXmppUserid()))
                return att.status;
        }
        return null;
    }
    public void setMyAttendStatus(String status, long botherMeId) {
        // Only the first attendee matching the local userid is handled, since the break at the end
        // stops the loop; nothing happens when no attendee matches.
        for (Attendee att: attendees) {
            if (att.userid.equals(App.XMPPGlobals.getMyXmppUserid())) {
                att.status = status;
            } else
                continue;
            DataAdapter adapter = new DataAdapter();
            adapter.open(false);
            // The stored invitation note is rewritten with the full REQUEST text carrying the new
            // status.
            DataAdapter.BotherMeNoteInfo note = adapter.fetchBotherMeNote(botherMeId);
            note.setText(toText());
            adapter.updateBotherMeNote(note);

            // The reply holds only the local attendee with the new status, plus the UID, organizer
            // and current sequence, which are the keys the REPLY branch of initFromText reads.
            String replytxt = String.format("BEGIN:VCALENDAR\nMETHOD:REPLY\nPRODID:%s\nVERSION:2.0\nBEGIN:VEVENT\n", "-//Example Corp//Calendar//EN");
            replytxt += String.format("UID:%s\nORGANIZER:%s\n", UID, creator);
            replytxt += String.format("ATTENDEE;PARTSTAT=%s:%s\n", status, att.userid);
            replytxt += String.format("SEQUENCE:%d\nEND:VEVENT\nEND:VCALENDAR\n", sequence);
            Calendar finalTime = Calendar.getInstance();
            finalTime.add(Calendar.DAY_OF_YEAR, 7);
            // Times are shifted by App.mDiffNosServerTimeVsLocalTime multiplied by 1000, so that
            // offset is taken in seconds: an offset of 30 adds 30000 ms. The second value lies
            // seven days after now.
            long cal = System.currentTimeMillis() + App.mDiffNosServerTimeVsLocalTime * 1000;
            long rem = finalTime.getTimeInMillis() + App.mDiffNosServerTimeVsLocalTime * 1000;
            DataAdapter.BotherMeNoteInfo replyNote = new DataAdapter.BotherMeNoteInfo(128, cal, rem, -1);
            replyNote.setMsgGroup(note.getMsgGroup());
            replyNote.setMsgTo(creator);
            replyNote.setText(replytxt);
            replyNote.setBugMeMode(2);
            replyNote.setSelfieCheck(false);
            replyNote.setSentTime(System.currentTimeMillis() + App.mDiffNosServerTimeVsLocalTime * 1000);
            replyNote.setSendState(4);
            adapter.createBotherMeNote(replyNote);
            adapter.close();
            XMPPTransfer mXMPPTransfer = new XMPPTransfer(false);
            // For a group longer than 32 characters, the first 32 are passed as the group id with
            // the organizer as the only recipient; otherwise the note goes to the organizer
            // directly.
            if (note.getMsgGroup().length() > 32) {
                String[] rcpts = new String[1];
                rcpts[0] = creator;
                mXMPPTransfer.SendGroupNote(replyNote, note.getMsgGroup().substring(0, 32), rcpts);
            } else
                mXMPPTransfer.SendGroupNote(replyNote, creator, null);
            break;
        }
    }
    /**
     * Merges the first attendee of replyEvent into the matching attendee here, so replyEvent must
     * have at least one attendee. The status is copied only if it differs and the reply's sequence
     * is not above this event's: with an own sequence of 2, a reply at 2 is applied and one at 3
     * is not. Returns true at the first change and false otherwise.
     */
    public boolean updateEventWithReply(ICalendarEvent replyEvent) {
        for (Attendee att: attendees) {
            if (att.userid.equals(replyEvent.attendees.get(0).userid)) {
                if (att.status != null && att.status.equals(replyEvent.attendees.get(0).status)) continue;
                if (replyEvent.sequence <= sequence) {
                    att.status = replyEvent.attendees.get(0).status;
                    return true;
                }
            }
        };
        return false;
    }
}
