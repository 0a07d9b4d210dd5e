/*
 * Builds the nested objects that wrap outgoing data under one top-level key, such as user, safety,
 * device or company. Each wrapper's constructor takes a model object or plain values and copies a
 * chosen subset of fields into an inner class, so only those fields are present in the result.
 * Several wrappers pick between inner classes by testing which model fields are null, and the
 * order of those tests decides the outcome. Some wrappers also carry an expand string next to the
 * payload, and a few constructors fill it with a fixed value.
 */
package com.lordabex;

import com.lordabex.models.ActiveTime;
import com.lordabex.models.AutomaticUpdateEvent;
import com.lordabex.models.Beacon;
import com.lordabex.models.Device;
import com.lordabex.models.Favorite;
import com.lordabex.models.Fence;
import com.lordabex.models.Future;
import com.lordabex.models.Group;
import com.lordabex.models.Membership;
import com.lordabex.models.Network;
import com.lordabex.models.Phone;
import com.lordabex.models.Safety;
import com.lordabex.models.Status;
import com.lordabex.models.StatusNoFingerprint;

import java.util.ArrayList;
import java.util.List;

public class SendModels {

    /**
     * The private constructor means the outer class is never instantiated; only its nested classes
     * are built.
     */
    private SendModels() {

    }

    /**
     * Wraps a user update under the user key, choosing one of three payload shapes from the fields
     * that are set on the model.
     */
    static class UserSend {
        Object user;
        String expand;

        UserSend(com.lordabex.models.User user, String expand) {
            // The language-only check runs first, so a model with only lang set never carries
            // role_id, even if role_id is non-null. For example, id, email and name null with lang
            // set gives only lang; with name set and role_id non-null, it gives the full shape
            // with role_id.
            if (updateLangOnly(user)) {
                this.user = new UpdateUser_only_lang(user);
            } else if (user.role_id != null) {
                this.user = new UpdateUser(user);
            } else {
                this.user = new UpdateUser_no_priv(user);
            }
            this.expand = expand;
        }

        /**
         * Returns true only when id, email and name are all null and lang is non-null; any one of
         * the three identity fields being set makes it false.
         */
        private boolean updateLangOnly(com.lordabex.models.User user) {
            if (user.id != null) {
                return false;
            }
            if (user.email != null) {
                return false;
            }
            if (user.name != null) {
                return false;
            }
            if (user.lang == null) {
                return false;
            }
            return true;
        }

        /**
         * Full update shape, which includes role_id; it is chosen only when role_id is non-null.
         */
        class UpdateUser {
            String name;
            String email;
            String image_url;
            String details;
            List<Phone> phones_attributes;
            List<Membership> memberships_attributes;

            String role_id;

            UpdateUser(com.lordabex.models.User user) {
                this.name = user.name;
                this.email = user.email;
                this.image_url = user.image_url;
                this.details = user.details;
                // The model's phone and membership list references are assigned directly, so
                // changes to those lists after construction show in this object.
                this.phones_attributes = user.phones;
                this.memberships_attributes = user.memberships;

                this.role_id = user.role_id;
            }
        }

        //UpdateUser but without role_id
        class UpdateUser_no_priv {
            String name;
            String email;
            String image_url;
            String details;
            List<Phone> phones_attributes;
            List<Membership> memberships_attributes;

            UpdateUser_no_priv(com.lordabex.models.User user) {
                this.name = user.name;
                this.email = user.email;
                this.image_url = user.image_url;
                this.details = user.details;
                this.phones_attributes = user.phones;
                this.memberships_attributes = user.memberships;
            }
        }

        /**
         * Carries only lang, leaving every other user field out of the result.
         */
        class UpdateUser_only_lang {
            String lang;

            UpdateUser_only_lang(com.lordabex.models.User user) {
                this.lang = user.lang;
            }
        }
    }

    /**
     * Picks the safety payload by unsafe_after: when it is null the schedule is sent as run_time,
     * otherwise as unsafe_after, so the two never appear together.
     */
    static class SafetySend {
        Object safety;

        SafetySend(Safety safety) {
            if (safety.unsafe_after == null) {
                this.safety = new RunTimeObject(safety);
            } else {
                this.safety = new UnsafeAfterObject(safety);
            }
        }

        class RunTimeObject {
            String name;
            String group_id;
            String device_id;
            String run_time;
            String run_time_zone;
            String status;
            String wdays;

            RunTimeObject(Safety safety) {
                this.name = safety.name;
                this.group_id = safety.group_id;
                this.device_id = safety.device_id;
                this.run_time = safety.run_time;
                this.run_time_zone = safety.run_time_zone;
                this.status = safety.status;
                this.wdays = safety.wdays;
            }
        }

        /**
         * Same fields as RunTimeObject except unsafe_after replaces run_time.
         */
        class UnsafeAfterObject {
            String name;
            String group_id;
            String device_id;
            Integer unsafe_after;
            String run_time_zone;
            String status;
            String wdays;

            UnsafeAfterObject(Safety safety) {
                this.name = safety.name;
                this.group_id = safety.group_id;
                this.device_id = safety.device_id;
                this.unsafe_after = safety.unsafe_after;
                this.run_time_zone = safety.run_time_zone;
                this.status = safety.status;
                this.wdays = safety.wdays;
            }
        }
    }

    /**
     * Unlike SafetySend, always copies both run_time and unsafe_after, so an update can carry
     * either or both.
     */
    static class UpdateSafetySend {
        Object safety;

        UpdateSafetySend(Safety safety) {
            this.safety = new SendObject(safety);
        }

        class SendObject {
            String name;
            String group_id;
            String device_id;
            String run_time;
            String run_time_zone;
            Integer unsafe_after;
            String status;
            String wdays;

            SendObject(Safety safety) {
                this.name = safety.name;
                this.group_id = safety.group_id;
                this.device_id = safety.device_id;
                this.run_time = safety.run_time;
                this.run_time_zone = safety.run_time_zone;
                this.unsafe_after = safety.unsafe_after;
                this.status = safety.status;
                this.wdays = safety.wdays;
            }
        }
    }

    /**
     * Wraps a future status change with its comment, status and apply_at, plus an expand value.
     */
    static class FutureSend {
        public final FutureSubObj future;
        public final String expand;

        FutureSend(Future future, String expand) {
            this.future = new FutureSubObj(future);
            this.expand = expand;
        }

        /**
         * Without an explicit expand, this constructor uses "changed_by_user".
         */
        FutureSend(Future future) {
            this.future = new FutureSubObj(future);
            this.expand = "changed_by_user";
        }

        class FutureSubObj {
            String comment;
            String status;
            long apply_at;

            FutureSubObj(Future future) {
                this.comment = future.comment;
                this.status = future.status;
                this.apply_at = future.apply_at;
            }
        }
    }

    /**
     * Wraps a status change of status, comment and soft flag; the one-argument constructor
     * defaults expand to "changed_by_user".
     */
    static class StatusSend {
        public final SpecialStatus status;

        public final String expand;

        StatusSend(Status status, String expand) {
            this.status = new SpecialStatus(status);
            this.expand = expand;
        }

        StatusSend(Status status) {
            this.status = new SpecialStatus(status);
            this.expand = "changed_by_user";
        }

        class SpecialStatus {
            public final String status;
            public final String comment;
            public final boolean soft;

            SpecialStatus(Status status) {
                this.status = status.status;
                this.comment = status.comment;
                this.soft = status.soft;
            }
        }
    }

    /**
     * Status wrapper whose comment may be either a plain string or an in/out pair, chosen by the
     * status value.
     */
    static class StatusSendNoFingerprint {
        public final SpecialStatus status;

        public final String expand;

        StatusSendNoFingerprint(StatusNoFingerprint fingerprint, String expand) {
            status = new SpecialStatus(fingerprint);
            this.expand = expand;
        }

        /**
         * Holds the separate in and out comments used when the status is a toggle.
         */
        class StatusComment {
            String in;
            String out;

            StatusComment(String in, String out) {
                this.in = in;
                this.out = out;
            }
        }

        class SpecialStatus {
            public final String status;
            public final Object comment;
            public final boolean soft;

            SpecialStatus(StatusNoFingerprint fingerprint) {
                this.status = fingerprint.status;
                // The comparison ignores case, so "Toggle" and "TOGGLE" also take the pair branch.
                // A null status throws NullPointerException here, so status must be set before
                // construction.
                if (fingerprint.status.equalsIgnoreCase("toggle")) {
                    this.comment = new StatusComment(fingerprint.comment_in, fingerprint.comment_out);
                } else {
                    // For any non-toggle status, comment_in and comment_out are left out and only
                    // the single comment is used.
                    this.comment = fingerprint.comment;
                }
                this.soft = fingerprint.soft;
            }
        }
    }

    /**
     * Wraps the favorites list and always sets expand to "favorites"; the list reference is kept,
     * not copied.
     */
    static class FavoriteSend {
        public final List<Favorite> favorites;

        public final String expand;

        FavoriteSend(List<Favorite> favorites) {
            this.favorites = favorites;
            this.expand = "favorites";
        }
    }

    /**
     * Sends the whole Beacon model as given, in contrast to BeaconAdd, which keeps only name and
     * uuid.
     */
    static class BeaconSend {
        public final Beacon beacon;

        BeaconSend(Beacon beacon) {
            this.beacon = beacon;
        }
    }

    /**
     * Wraps only a beacon's name and uuid, so any other Beacon fields are left out of the result.
     */
    static class BeaconAdd {
        public final Special beacon;

        BeaconAdd(Beacon beacon) {
            this.beacon = new Special(beacon);
        }

        class Special {
            public final String name;
            public final String uuid;

            Special(Beacon beacon) {
                this.name = beacon.name;
                this.uuid = beacon.uuid;
            }
        }
    }

    /**
     * Sends the whole Network model as given; NetworkAdd below keeps only name and ssid.
     */
    static class NetworkSend {
        public final Network network;

        NetworkSend(Network network) {
            this.network = network;
        }
    }

    static class NetworkAdd {
        public final Special network;//Special network, sends only name and ssid

        NetworkAdd(Network network) {
            this.network = new Special(network);
        }

        class Special {
            public final String name;
            public final String ssid;

            Special(Network network) {
                this.name = network.name;
                this.ssid = network.ssid;
            }
        }
    }

    /**
     * Sends the whole Group model under the group key without filtering fields.
     */
    static class GroupSend {
        public final Group group;

        GroupSend(Group group) {
            this.group = group;
        }
    }

    /**
     * Holds user ids in a list owned by this object, starting empty.
     */
    static class FollowUserList {
        List<String> user_ids = new ArrayList<>();

        /**
         * Copies the ids into the owned list, so later changes to the caller's list do not affect
         * it; a null list throws NullPointerException from addAll.
         */
        FollowUserList(List<String> list) {
            this.user_ids.addAll(list);
        }
    }

    /**
     * Sends the whole Fence model; FenceAdd below keeps only name, coordinates and radius.
     */
    static class FenceSend {
        public final Fence fence;

        FenceSend(Fence fence) {
            this.fence = fence;
        }
    }

    static class FenceAdd {
        public final Special fence;//Special fence, so that I can send custom info

        FenceAdd(Fence fence) {
            this.fence = new Special(fence);
        }

        class Special {
            public final String name;
            public final String latitude;
            public final String longitude;
            /**
             * Radius is a primitive int, so it is always present in the result even when the model
             * left it at its default.
             */
            public final int radius;

            Special(Fence fence) {
                this.name = fence.name;
                this.latitude = fence.latitude;
                this.longitude = fence.longitude;
                this.radius = fence.radius;
            }
        }
    }

    /**
     * Builds a company sign-up body of a company holding only its name and a user holding the
     * login details.
     */
    static class CompanySend {

        public final Company company;

        public final Object user;

        CompanySend(String name, String userName, String email, String password, String lang) {
            this.company = new Company(name);
            // A null lang selects the User shape, which has no lang field, so lang is left out
            // instead of being sent as null.
            if (lang == null) {
                user = new User(userName, email, password);
            } else {
                user = new UserWithLang(userName, email, password, lang);
            }
        }

        class Company {
            String name;

            Company(String name) {
                this.name = name;
            }
        }

        class User {
            String user_name;
            String email;
            String password;

            User(String user_name, String email, String password) {
                this.user_name = user_name;
                this.email = email;
                this.password = password;
            }
        }

        class UserWithLang {
            String user_name;
            String email;
            String password;
            String lang;

            UserWithLang(String user_name, String email, String password, String lang) {
                this.user_name = user_name;
                this.email = email;
                this.password = password;
                this.lang = lang;
            }
        }
    }

    /**
     * Wraps a device change, choosing from eight inner shapes by which Device fields are non-null,
     * and otherwise sending the model unchanged.
     */
    static class DeviceSend {
        public Object device;

        /**
         * The first matching test wins, so earlier tests shadow later ones. For example,
         * notifications_enabled set gives only that switch, whatever else is set. Token, os and
         * deliver_status_notifications set, with the switches and active time null, gives
         * DeviceTokenRegistration. The same without os gives DeviceTokenUpdate. Token and os set
         * but deliver_status_notifications null matches none of the tests and falls through to the
         * whole device.
         */
        DeviceSend(Device device) {
            if (onlyUpdateMasterSwitch(device)) {
                this.device = new DeviceMastersSwitch(device);
            } else if (onlyUpdateReminderSwitch(device)) {
                this.device = new DeviceOnReminderSwitch(device);
            } else if (shouldCreateActiveTime(device)) {
                this.device = new DeviceActiveTimeCreate(device);
            } else if (shouldUpdateActiveTime(device)) {
                this.device = new DeviceActiveTimeUpdate(device);
            } else if (shouldCreateDevice(device)) {
                this.device = new DeviceTokenRegistration(device);
            } else if (shouldUpdateDevice(device)) {
                this.device = new DeviceTokenUpdate(device);
            } else if (shouldCreateNonGooglePlayDevice(device)) {
                this.device = new DeviceTokenRegistrationNonGooglePlay(device);
            } else if (shouldUpdateStatusNotificationsSwitch(device)) {
                this.device = new DeviceOnASUEventSwitch(device);
            } else {
                // Fallback when no test matches: the model is used as is, with all of its fields.
                this.device = device;
            }
        }

        /**
         * Any non-null notifications_enabled sends that flag alone, dropping every other field.
         */
        private boolean onlyUpdateMasterSwitch(Device device) {
            return device.notifications_enabled != null;
        }

        private boolean onlyUpdateReminderSwitch(Device device) {
            return device.on_reminder != null;
        }

        /**
         * The os value separates create from update when active_time_attributes is set: with os
         * the token and os go along too; without os only the active time is sent.
         */
        private boolean shouldCreateActiveTime(Device device) {
            return device.os != null && device.active_time_attributes != null;
        }

        private boolean shouldUpdateActiveTime(Device device) {
            return device.os == null && device.active_time_attributes != null;
        }

        private boolean shouldCreateDevice(Device device) {
            return device.token != null && device.os != null && device.deliver_status_notifications != null;
        }

        /**
         * Because it is tested after shouldCreateDevice, this only matches when os is null.
         */
        private boolean shouldUpdateDevice(Device device) {
            return device.token != null && device.deliver_status_notifications != null;
        }

        /**
         * Matches a device with no token but a known os; the token field in the result is then
         * null.
         */
        private boolean shouldCreateNonGooglePlayDevice(Device device) {
            return device.token == null && device.os != null;
        }

        /**
         * Reached only when token is null and os is null, so it sends the status-notification flag
         * by itself.
         */
        private boolean shouldUpdateStatusNotificationsSwitch(Device device) {
            return device.deliver_status_notifications != null;
        }

        class DeviceMastersSwitch {
            public Boolean notifications_enabled;

            DeviceMastersSwitch(Device device) {
                this.notifications_enabled = device.notifications_enabled;
            }
        }

        class DeviceOnReminderSwitch {
            public Boolean on_reminder;

            DeviceOnReminderSwitch(Device device) {
                this.on_reminder = device.on_reminder;
            }
        }

        class DeviceActiveTimeCreate {
            public String token;
            public String os;
            public ActiveTime active_time_attributes;

            DeviceActiveTimeCreate(Device device) {
                this.token = device.token;
                this.os = device.os;
                this.active_time_attributes = device.active_time_attributes;
            }
        }

        class DeviceActiveTimeUpdate {
            public ActiveTime active_time_attributes;

            DeviceActiveTimeUpdate(Device device) {
                this.active_time_attributes = device.active_time_attributes;
            }
        }

        class DeviceTokenRegistration {
            public Boolean deliver_status_notifications;
            public String token;
            public String os;

            DeviceTokenRegistration(Device device) {
                this.deliver_status_notifications = device.deliver_status_notifications;
                this.token = device.token;
                this.os = device.os;
            }
        }

        class DeviceTokenUpdate {
            public String token;
            public Boolean deliver_status_notifications;

            DeviceTokenUpdate(Device device) {
                this.token = device.token;
                this.deliver_status_notifications = device.deliver_status_notifications;
            }
        }

        class DeviceTokenRegistrationNonGooglePlay {
            public String token;
            public String os;

            DeviceTokenRegistrationNonGooglePlay(Device device) {
                this.token = device.token;
                this.os = device.os;
            }
        }

        class DeviceOnASUEventSwitch {
            public Boolean deliver_status_notifications;

            DeviceOnASUEventSwitch(Device device) {
                this.deliver_status_notifications = device.deliver_status_notifications;
            }
        }
    }

    /**
     * Carries a numeric code, a message and a list of details in any form, set once by the
     * constructor.
     */
    static class ApiError {
        int code;
        String message;
        List<Object> details;

        public ApiError(int code, String message, List<Object> details) {
            this.code = code;
            this.message = message;
            this.details = details;
        }
    }

    /**
     * Pairs a company model with a user model; both references are stored as given.
     */
    public static class Error403 {
        public com.lordabex.models.Company company;
        public com.lordabex.models.User user;

        public Error403(com.lordabex.models.Company company, com.lordabex.models.User user) {
            this.company = company;
            this.user = user;
        }
    }

    /**
     * Wraps a list of automatic update events under the automatic_update_events field; the list is
     * stored, not copied.
     */
    public static class SendAutomaticUpdateEvent {
        public List<AutomaticUpdateEvent> automatic_update_events;

        public SendAutomaticUpdateEvent(List<AutomaticUpdateEvent> automatic_update_events) {
            this.automatic_update_events = automatic_update_events;
        }
    }
}
