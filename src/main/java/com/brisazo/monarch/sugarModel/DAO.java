/*
 * Reads the current user's records from the Sugar ORM database and shapes them for conversation
 * lists and vehicle lookups. Most queries filter on an owner column equal to
 * AccountAuthenticator's current user name. The message queries that feed the conversation lists
 * also drop messages whose vehicle is not in getAllVehicles, which prefers the in-memory
 * AssetGroupStore vehicle list over the database. The two WithMessages methods collapse messages
 * into one MessageGroup per driver or per vehicle. The matching WithoutMessages method takes such
 * a list and adds empty placeholder groups for vehicles it does not yet cover.
 */
package com.brisazo.monarch.sugarModel;

import android.database.sqlite.SQLiteException;
import android.util.Log;

import com.brisazo.monarch.model.MessageGroup;
import com.brisazo.monarch.utils.loginUtils.AccountAuthenticator;
import com.orm.SugarRecord;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import app.fleet.AssetGroupStore;
import app.fleet.MapUtils;

@SuppressWarnings ("unused")
public abstract class DAO
{
    // Builds one conversation row per driver from getAllMessages, whose order (Message's natural
    // order reversed) decides which message fills each row's preview and date. drivers and
    // adapterItems grow in step, so a driver's index in drivers is the index of its row.
    public static List<MessageGroup> getAllDriversWithMessages ()
    {
        List<Message> messages = getAllMessages ();
        List<Integer> drivers = new ArrayList<> ();
        List<MessageGroup> adapterItems = new ArrayList<> ();
        for (Message message : messages)
        {
            if (!drivers.contains (message.userId))
            {
                // A message without a user name creates no row; if that driver never gets a named
                // message, the index below is -1 and its unread messages are not counted.
                if (message.userName == null || message.userName.isEmpty ())
                {
                    continue;
                }

                drivers.add (message.userId);
                MessageGroup item = new MessageGroup ();
                item.vehicleID = message.vehicleId;
                item.vehicleName = message.vehicleName;
                item.userId = message.userId;
                item.driverName = message.userName;
                item.date = message.date;
                item.unread = 0;
                // A 25-character message becomes its first 19 characters plus "...", 22 in all; a
                // message of exactly 20 characters is kept whole.
                if (message.message.length () > 20)
                {
                    item.fragmentOfMessage = message.message.substring (0, 19) + "...";
                }
                else
                {
                    item.fragmentOfMessage = message.message;
                }
                item.isMine = message.isMine ();
                adapterItems.add (item);
            }

            final int index = drivers.indexOf (message.userId);

            // Counts each unviewed message not sent by this user into its driver's row, including
            // the message that just created the row.
            if (index >= 0 && !message.viewed && !message.isMine ())
            {
                adapterItems.get (index).unread++;
            }
        }
        return adapterItems;
    }

    // Adds a placeholder row for each vehicle with a driver id above zero whose vehicle id matches
    // no row in messages; the match is on vehicleID, and the nested scan costs vehicles times rows
    // comparisons.
    public static List<MessageGroup> getAllDriversWithoutMessages (final List<MessageGroup> messages)
    {
        List<MessageGroup> fakeMessages = new ArrayList<> ();
        List<Vehicle> vehicles = getAllVehicles ();
        for (Vehicle vehicle : vehicles)
        {
            boolean exist = false;

            for (MessageGroup messageGroup : messages)
            {
                if (messageGroup.vehicleID == vehicle.getVehicleId ())
                    exist = true;
            }
            if (!exist && vehicle.getDriverId () > 0)
            {
                MessageGroup messageGroup = new MessageGroup ();
                messageGroup.vehicleID = vehicle.getVehicleId ();
                messageGroup.userId = vehicle.getDriverId ();
                messageGroup.vehicleName = vehicle.getVehicleName ();
                messageGroup.driverName = vehicle.getDriverName ();
                messageGroup.date = null;
                messageGroup.unread = 0;
                messageGroup.fragmentOfMessage = "";
                messageGroup.isMine = false;

                fakeMessages.add (messageGroup);
            }
        }
        return fakeMessages;
    }

    public static List<Facility> getAllFacilities ()
    {
        return SugarRecord.find (Facility.class, "owner = ?", AccountAuthenticator.getCurrentUserName ());
    }

    // Runs the same owner query as getAllFacilities and keeps only the names, in query order.
    public static List<String> getAllFacilitiesNames ()
    {
        List<Facility> facilities = SugarRecord.find (Facility.class, "owner = ?", AccountAuthenticator.getCurrentUserName ());
        List<String> res = new ArrayList<> ();
        for (Facility facility : facilities)
        {
            res.add (facility.name);
        }

        return res;
    }

    // Returns the current user's messages limited to vehicles in the current group, in Message's
    // natural order reversed; a SQLiteException is logged and yields an empty list rather than
    // propagating.
    public static List<Message> getAllMessages ()
    {
        try
        {
            List<Message> res = SugarRecord.find (Message.class, "owner = ?", AccountAuthenticator.getCurrentUserName ());

            res = removeMessagesOutsideGroup (res);

            Collections.sort (res);
            Collections.reverse (res);
            return res;
        }
        catch (SQLiteException e)
        {
            e.printStackTrace ();
        }
        return new ArrayList<> ();
    }

    public static int getAllUnreadMessagesCount ()
    {
        try
        {
            String currentUser = AccountAuthenticator.getCurrentUserName ();
            // The literal "unknown" user name is treated as no signed-in user, giving zero without
            // touching the database.
            if (currentUser.equals ("unknown"))
            {
                return 0;
            }

            // The query compares viewed against the string "0" to select rows not yet viewed.
            List<Message> out = SugarRecord.find (Message.class, "owner = ? AND viewed = ?", currentUser, "0");
            out = removeMessagesOutsideGroup (out);
            int unreadCount = 0;
            for (Message message : out)
            {
                // Applies the same exclusions as the per-driver rows: own messages and messages
                // without a user name are not counted.
                if (message.isMine ())
                {
                    continue;
                }

                if (message.userName == null || message.userName.isEmpty ())
                {
                    continue;
                }

                unreadCount++;
            }
            Log.i ("viewed", "viewed " + unreadCount + " " + out.size ());
            return unreadCount;
        }
        catch (SQLiteException e)
        {
            e.printStackTrace ();
        }
        return 0;
    }

    // Unsent messages in natural order, with no vehicle group filtering, unlike getAllMessages.
    public static List<Message> getAllUnsentMessages ()
    {
        try
        {
            List<Message> res = SugarRecord.find (Message.class, "owner = ? AND sent = ?", AccountAuthenticator.getCurrentUserName (), "0");
            Collections.sort (res);
            return res;
        }
        catch (SQLiteException e)
        {
            e.printStackTrace ();
        }

        return new ArrayList<> ();
    }

    public static List<Vehicle> getAllVehicles ()
    {
        // A non-null vehicle list in AssetGroupStore wins and is returned as is, so the owner and
        // facility queries below run only when it is null.
        if (AssetGroupStore.getVehicles () != null)
        {
            return AssetGroupStore.getVehicles ();
        }
        List<Vehicle> vehicles = new ArrayList<> ();

        // getAllFacilities runs its query twice here, once for the emptiness check and once for
        // the loop. With facilities, only vehicles whose facility column matches a facility name
        // are returned; with none, every vehicle of the owner is.
        if (!getAllFacilities ().isEmpty ())
        {
            for (Facility facility : getAllFacilities ())
            {
                vehicles.addAll (getVehiclesByFacility (facility));
            }
        }
        else
        {
            vehicles.addAll (getVehiclesByOwner ());
        }

        return vehicles;
    }

    // Builds one conversation row per vehicle, with the same index pairing as
    // getAllDriversWithMessages. Messages are re-sorted by timestampInSeconds from newest to
    // oldest, so the first message seen for each vehicle, which fills the row's date and preview,
    // is its latest.
    public static List<MessageGroup> getAllVehiclesWithMessages ()
    {
        List<Message> messages = getAllMessages ();
        Collections.sort (messages, (lhs, rhs) -> (int) (rhs.timestampInSeconds - lhs.timestampInSeconds));
        List<Integer> vehicles = new ArrayList<> ();
        List<MessageGroup> adapterItems = new ArrayList<> ();

        List<Vehicle> sugarVehicles = getAllVehicles ();

        for (Message message : messages)
        {
            if (!vehicles.contains (message.vehicleId))
            {
                if (message.vehicleName == null || message.vehicleName.isEmpty ())
                {
                    continue;
                }

                vehicles.add (message.vehicleId);
                MessageGroup item = new MessageGroup ();
                item.vehicleID = message.vehicleId;
                item.vehicleName = message.vehicleName;
                item.userId = message.userId;
                item.driverName = message.userName;
                item.date = message.date;
                item.unread = 0;
                // Takes the line color of the first vehicle with this id; if none matches, color
                // keeps the value a new MessageGroup starts with.
                for (Vehicle vehicle : sugarVehicles)
                {
                    if (vehicle.getVehicleId () == message.vehicleId)
                    {
                        item.color = vehicle.getLineColor ();
                        break;
                    }
                }

                if (message.message.length () > 20)
                {
                    item.fragmentOfMessage = message.message.substring (0, 19) + "...";
                }
                else
                {
                    item.fragmentOfMessage = message.message;
                }
                item.isMine = message.isMine ();
                adapterItems.add (item);
            }

            // Messages of a vehicle skipped for lacking a vehicle name give -1 here and add no
            // unread count.
            final int index = vehicles.indexOf (message.vehicleId);

            if (index >= 0 && !message.viewed && !message.isMine ())
            {
                adapterItems.get (index).unread++;
            }
        }
        return adapterItems;
    }

    // Like getAllDriversWithoutMessages but for vehicle rows: any vehicle with an id above zero
    // and no matching row gets a placeholder, with or without a driver, and it also carries the
    // vehicle's line color.
    public static List<MessageGroup> getAllVehiclesWithoutMessages (final List<MessageGroup> messages)
    {
        List<MessageGroup> fakeMessages = new ArrayList<> ();
        List<Vehicle> vehicles = getAllVehicles ();
        for (Vehicle vehicle : vehicles)
        {
            boolean exist = false;

            for (MessageGroup messageGroup : messages)
            {
                if (messageGroup.vehicleID == vehicle.getVehicleId ())
                    exist = true;
            }
            if (!exist && vehicle.getVehicleId () > 0)
            {
                MessageGroup messageGroup = new MessageGroup ();
                messageGroup.vehicleID = vehicle.getVehicleId ();
                messageGroup.userId = vehicle.getDriverId ();
                messageGroup.color = vehicle.getLineColor ();
                messageGroup.vehicleName = vehicle.getVehicleName ();
                messageGroup.driverName = vehicle.getDriverName ();
                messageGroup.date = null;
                messageGroup.unread = 0;
                messageGroup.fragmentOfMessage = "";
                messageGroup.isMine = false;

                fakeMessages.add (messageGroup);
            }
        }
        return fakeMessages;
    }

    public static CustomIcon getIcon (int truckTypeId)
    {
        // Icons are not filtered by owner; with several rows for one truck type the first returned
        // wins, and null means none.
        List<CustomIcon> res = SugarRecord.find (CustomIcon.class, "truck_type_id = ?", "" + truckTypeId);
        return res.isEmpty () ? null : res.get (0);
    }

    public static List<CustomIcon> getIcons ()
    {
        return SugarRecord.listAll (CustomIcon.class);
    }

    // The messageId of the last Asset message in Message's natural order, or 0 when the query
    // finds nothing. Unlike getAllMessages, a SQLiteException is not caught here.
    public static int getLastMessageIDWithAsset ()
    {
        List<Message> all = SugarRecord.find (Message.class, "owner = ? AND message_type = ?", AccountAuthenticator.getCurrentUserName (), "Asset");
        if (MapUtils.isEmptyCollection (all))
        {
            return 0;
        }

        Collections.sort (all);
        return all.get (all.size () - 1).messageId;
    }

    // Same as getLastMessageIDWithAsset, for Dispatch messages.
    public static int getLastMessageIDWithDispatch ()
    {
        List<Message> all = SugarRecord.find (Message.class, "owner = ? AND message_type = ?", AccountAuthenticator.getCurrentUserName (), "Dispatch");
        if (MapUtils.isEmptyCollection (all))
        {
            return 0;
        }

        Collections.sort (all);
        return all.get (all.size () - 1).messageId;
    }

    // One driver's messages oldest first by timestampInSeconds, without vehicle group filtering; a
    // SQLiteException gives an empty list.
    public static List<Message> getMessagesByDriverID (final int id)
    {
        try
        {
            List<Message> res = SugarRecord.find (Message.class, "owner = ? AND user_id = ?", AccountAuthenticator.getCurrentUserName (), "" + id);

            Collections.sort (res, (lhs, rhs) -> (int) (lhs.timestampInSeconds - rhs.timestampInSeconds));
            return res;
        }
        catch (SQLiteException e)
        {
            e.printStackTrace ();
        }

        return new ArrayList<> ();
    }

    // Same as getMessagesByDriverID, matched on vehicle_id.
    public static List<Message> getMessagesByVehicleID (final int id)
    {
        try
        {
            List<Message> res = SugarRecord.find (Message.class, "owner = ? AND vehicle_id = ?", AccountAuthenticator.getCurrentUserName (), "" + id);

            Collections.sort (res, (lhs, rhs) -> (int) (lhs.timestampInSeconds - rhs.timestampInSeconds));
            return res;
        }
        catch (SQLiteException e)
        {
            e.printStackTrace ();
        }

        return new ArrayList<> ();
    }

    // Searches the AssetGroupStore list first, without an owner check, then falls back to the
    // current user's database rows; returns the first match or null.
    public static Vehicle getVehicleById (final int vehicleId)
    {
        String currentUser = AccountAuthenticator.getCurrentUserName ();
        if (AssetGroupStore.getVehicles () != null)
        {
            for (Vehicle vehicle : AssetGroupStore.getVehicles ())
            {
                if (vehicle.getVehicleId () == vehicleId)
                    return vehicle;
            }
        }
        List<Vehicle> vehicles = SugarRecord.find (Vehicle.class, "owner = ? AND vehicle_id = ?", currentUser, "" + vehicleId);

        return MapUtils.isEmptyCollection (vehicles) ? null : vehicles.get (0);
    }

    public static List<Vehicle> getVehiclesByFacility (final Facility facility)
    {
        return SugarRecord.find (Vehicle.class, "owner = ? AND facility = ?", AccountAuthenticator.getCurrentUserName (), facility.name);
    }

    public static List<Vehicle> getVehiclesByOwner ()
    {
        return SugarRecord.find (Vehicle.class, "owner = ?", AccountAuthenticator.getCurrentUserName ());
    }

    // Saves each icon in its own call with no surrounding transaction, so a failure part way
    // leaves the earlier icons stored.
    public static void insertIcons (final List<CustomIcon> icons)
    {
        for (CustomIcon icon : icons)
        {
            icon.save ();
        }
    }

    // Drops messages whose vehicleId is not the id of any vehicle from getAllVehicles: with
    // vehicles 3 and 7, messages for vehicles 3, 5 and 7 leave those for 3 and 7. The passed list
    // itself is changed and returned; with no vehicles, every message is removed.
    private static List<Message> removeMessagesOutsideGroup (List<Message> messages)
    {
        List<Integer> vehicleIds = new ArrayList<> ();

        List<Vehicle> vehicles = getAllVehicles ();

        for (Vehicle vehicle : vehicles)
        {
            vehicleIds.add (vehicle.getVehicleId ());
        }

        // Misses are collected first and removed in one step so the list is not modified while it
        // is being iterated.
        List<Message> out = new ArrayList<> ();

        for (Message message : messages)
        {
            if (!vehicleIds.contains (message.vehicleId))
            {
                out.add (message);
            }
        }

        messages.removeAll (out);
        return messages;
    }

}
