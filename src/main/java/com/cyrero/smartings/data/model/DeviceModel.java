/*
 * Keeps the account's device list in step with the server. The list lives on AccountModel's
 * account and is read and written through getAllDevices and setAllDevices. Loads run on an io
 * thread, store their results in doOnNext on that thread, and then deliver on the main thread.
 * refreshDevice picks a path by AccountModel's device type: kid and connect watches run
 * fetchDeviceDetails, which chains contacts, settings, agendas, fences and location and files each
 * into its own model, while wifi watches run fetchDeviceSettings only. Where ResultListeners are
 * passed, only the first is told the outcome, and it is always handed the selected device.
 */
package com.cyrero.smartings.data.model;

import android.content.Context;
import android.net.Uri;

import com.cyrero.smartings.data.callback.DefaultSubscriber;
import com.cyrero.smartings.data.callback.ResultListener;
import com.cyrero.smartings.data.entity.AgendaEntity;
import com.cyrero.smartings.data.entity.ContactEntity;
import com.cyrero.smartings.data.entity.DeviceEntity;
import com.cyrero.smartings.data.entity.DeviceSettingsEntity;
import com.cyrero.smartings.data.entity.FenceEntity;
import com.cyrero.smartings.data.entity.LbsEntity;
import com.cyrero.smartings.data.entity.tmp.AgendaListEntity;
import com.cyrero.smartings.data.entity.tmp.ContactListEntity;
import com.cyrero.smartings.data.entity.tmp.DeviceListEntity;
import com.cyrero.smartings.data.entity.tmp.DeviceType;
import com.cyrero.smartings.data.entity.tmp.FenceListEntity;
import com.cyrero.smartings.data.entity.tmp.NetStatus;
import com.cyrero.smartings.data.mapper.DeviceMapper;
import com.cyrero.smartings.data.net.ApiHelper;
import com.cyrero.smartings.data.repository2.DeviceRepository;
import com.cyrero.smartings.data.proxy.DeviceRepositoryImpl;
import com.cyrero.smartings.data.uiEntity.Agenda;
import com.cyrero.smartings.data.uiEntity.Contact;
import com.cyrero.smartings.data.uiEntity.Device;
import com.cyrero.smartings.data.uiEntity.DeviceSettings;
import com.cyrero.smartings.data.uiEntity.Fence;
import com.cyrero.smartings.data.uiEntity.Lbs;

import java.util.ArrayList;
import java.util.List;

import rx.Observable;
import rx.Scheduler;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action1;
import rx.functions.Func1;
import rx.schedulers.Schedulers;

public class DeviceModel extends BaseModel {
    private static DeviceModel instance;
    DeviceRepository repository;

    private DeviceModel(Context context) {
        repository = new DeviceRepositoryImpl(context);
    }

    public static DeviceModel getInstance() {
        if (instance == null) {
            throw new UnsupportedOperationException("Didn't finish the DeviceModel initialization");
        }
        return instance;
    }

    public static void init(Context context) {
        if (instance == null) {
            instance = new DeviceModel(context);
        }
    }

    /**
     * Returns without notifying the subscriber when device is null. The request is keyed by the
     * device id copied from the given device, and onDeviceUpdated runs on the io thread before the
     * result reaches the main thread.
     */
    public void fetchDevice(Device device, DefaultSubscriber<Device> subscriber) {
        if (device == null) {
            return;
        }

        DeviceEntity entity = new DeviceEntity();
        ApiHelper.copyMatchingFields(device, entity);
        repository.fetchItem(entity, DeviceEntity.class, Device.class, entity.getDevice_id())
                .subscribeOn(Schedulers.io())
                .doOnNext(onDeviceUpdated)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(subscriber);
    }


    /**
     * Matches by id, ignoring case. A known device is refreshed as the stored entry, so the
     * incoming object's own fields are not merged into it. An unknown device is appended to the
     * shared list and then refreshed.
     */
    Action1<Device> onDeviceUpdated = new Action1<Device>() {
        @Override
        public void call(Device incoming) {
            for (Device device : getAllDevices()) {
                if (incoming.getDevice_id().equalsIgnoreCase(device.getDevice_id())) {
                    refreshDevice(device);
                    return;
                }
            }
            getAllDevices().add(incoming);

            refreshDevice(incoming);
        }
    };

    /**
     * Works like loadDeviceList, but the caller chooses both schedulers, and the doOnNext work
     * runs on subOn's thread. An empty server list leaves the stored list as it was, while a
     * non-empty one replaces it wholesale and refreshes every device.
     */
    public void loadDeviceListWithHandlers(DefaultSubscriber<List<Device>> subscriber, Scheduler subOn, Scheduler observOn, final ResultListener<Device>... listeners) {

        DeviceEntity entity = new DeviceEntity();

        repository.fetchList(entity, DeviceListEntity.class, Device.class)
                .subscribeOn(subOn)
                .doOnNext(new Action1<List<Device>>() {
                    @Override public void call(List<Device> list) {
                        if (!list.isEmpty()) {
                            setAllDevices(new ArrayList<Device>(list));

                            // Iterates a copy because refreshing can change the shared list; for
                            // example, seedDemoDevices sets or adds entries in it.
                            for (Device device : new ArrayList<Device>(getAllDevices())) {
                                refreshDevice(device, listeners);
                            }
                        }
                    }
                })
                .observeOn(observOn)
                .subscribe(subscriber);
    }


    /**
     * subscribeOn sits after doOnNext here but still moves the whole upstream to io, so the list
     * is stored and refreshed off the main thread, as in the other loaders.
     */
    public void loadDeviceList(DefaultSubscriber<List<Device>> subscriber, final ResultListener<Device>... listeners) {

        DeviceEntity entity = new DeviceEntity();
        repository.fetchList(entity, DeviceListEntity.class, Device.class)
                .doOnNext(new Action1<List<Device>>() {
                    @Override public void call(List<Device> list) {
                        if (!list.isEmpty()) {
                            setAllDevices(new ArrayList<Device>(list));

                            for (Device device : new ArrayList<Device>(getAllDevices())) {
                                refreshDevice(device, listeners);
                            }
                        }
                    }
                })
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(subscriber);
    }


    /**
     * Unlike loadDeviceList, this refreshes no device details. The selected device is updated in
     * place first, and then the list is either merged or replaced.
     */
    public void refreshDeviceList(DefaultSubscriber<List<Device>> subscriber) {

        DeviceEntity entity = new DeviceEntity();

        repository.fetchList(entity, DeviceListEntity.class, Device.class)
                .subscribeOn(Schedulers.io())
                .doOnNext(new Action1<List<Device>>() {
                    @Override
                    public void call(List<Device> devices) {
                        if (!devices.isEmpty()) {
                            syncSelectedDevice(devices);

                            // When the sizes are equal, details are merged from old entries by id,
                            // for example 3 stored and 3 returned. A different size, such as 3
                            // stored and 2 returned, replaces the list and drops the old details.
                            // Equal size does not require equal ids, and unmatched new devices
                            // simply get no details.
                            if (devices.size() == getAllDevices().size()) {
                                replaceDevices(devices);
                            } else {
                                setAllDevices(devices);
                            }

                        }
                    }
                })
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(subscriber);
    }

    /**
     * Copies fresh server data into the selected device object itself, so anything holding that
     * object sees the update. Ids are compared case-sensitively here, and there is no break, so a
     * duplicate id copies again. The selected device and its id must be non-null.
     */
    private void syncSelectedDevice(List<Device> devices) {

        for (int i = 0; i < devices.size(); i++) {
            if (getSelectedDevice().getDevice_id().equals(devices.get(i).getDevice_id())
                    ) {
                DeviceMapper.copy(devices.get(i), getSelectedDevice());
            }
        }
    }

    /**
     * Null input returns silently. The device is sent keyed by its id, and the result does not
     * change the stored list.
     */
    public void pushDevice(Device device, final DefaultSubscriber<NetStatus> subscriber) {
        if (device == null) {
            return;
        }

        DeviceEntity entity = new DeviceEntity();
        ApiHelper.copyMatchingFields(device, entity);

        repository.addItem(entity, DeviceEntity.class, entity.getDevice_id())
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(subscriber);
    }


    /**
     * Follows the same pattern as pushDevice; the device is not removed from the stored list here.
     */
    public void deleteDevice(Device device, final DefaultSubscriber<NetStatus> subscriber) {
        if (device == null) {
            return;
        }

        DeviceEntity entity = new DeviceEntity();
        ApiHelper.copyMatchingFields(device, entity);

        repository.deleteItem(entity, entity.getDevice_id())
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(subscriber);
    }

    /**
     * Returns the account's own list, so callers that add or set entries change the stored
     * devices.
     */
    public List<Device> getAllDevices() {
        return AccountModel.getInstance().getAccount().getAllDeviceList();
    }

    private void setAllDevices(List<Device> list) {
        AccountModel.getInstance().getAccount().setAllDeviceList(list);
    }

    /**
     * Snapshots the old list before swapping in the new one. Then, for each new device, it copies
     * details from the first old device with the same id, ignoring case.
     */
    private void replaceDevices(List<Device> list) {
        List<Device> current_list = new ArrayList<Device>(AccountModel.getInstance().getAccount().getAllDeviceList());
        AccountModel.getInstance().getAccount().setAllDeviceList(list);

        for (Device device : list) {

            for (Device old : current_list) {

                if (device.getDevice_id().equalsIgnoreCase(old.getDevice_id())) {
                    DeviceMapper.copyDetails(old, device);
                    break;
                }
            }
        }
    }


    public String getSelectedDeviceId() {
        return AccountModel.getInstance().getAccount().getSelectDevice().getDevice_id();
    }

    public Device getSelectedDevice() {
        return AccountModel.getInstance().getAccount().getSelectDevice();
    }

    /**
     * Stores the selection before refreshing, so the listeners, which always get the selected
     * device, receive this one.
     */
    public void selectDevice(Device device, final ResultListener<Device>... listeners) {
        AccountModel.getInstance().getAccount().setSelectDevice(device);
        refreshDevice(device, listeners);
    }

    /**
     * Any other device type does nothing, and the listeners are then never called. Kid and connect
     * watches take the same path.
     */
    public void refreshDevice(final Device device, final ResultListener<Device>... listeners) {

        if (AccountModel.getInstance().getDeviceType() == DeviceType.KID_WATCH) {
            fetchDeviceDetails(device, listeners);

        } else if (AccountModel.getInstance().getDeviceType() == DeviceType.CONNECT_WATCH) {

            fetchDeviceDetails(device, listeners);


        } else if (AccountModel.getInstance().getDeviceType() == DeviceType.WIFI_WATCH) {
            fetchDeviceSettings(device, listeners);

        }
    }

    /**
     * Fetches one device's settings on io, and settingsUpdater attaches them to the matching
     * listed devices before delivery.
     */
    public void fetchDeviceSettings(final Device device, final ResultListener<Device>... listeners) {

        Observable.just(device)
                .subscribeOn(Schedulers.io())
                .flatMap(new Func1<Device, Observable<DeviceSettings>>() {
                    @Override
                    public Observable<DeviceSettings> call(Device device) {

                        DeviceSettingsEntity entity = new DeviceSettingsEntity();
                        entity.setDevice_id(device.getDevice_id());
                        return DeviceSettingsModel.getInstance().repository.fetchItem(entity, DeviceSettingsEntity.class, DeviceSettings.class, entity.getDevice_id())
                                .doOnNext(DeviceSettingsModel.getInstance().settingsUpdater);
                    }
                })
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new DefaultSubscriber<DeviceSettings>() {
                    public void onNext(DeviceSettings payload) {
                        super.onNext(payload);

                        for (Device listedDevice : getAllDevices()) {
                            if (device.getDevice_id().equalsIgnoreCase(listedDevice.getDevice_id())) {

                                // Runs on the main thread with the listed entry as source, in the
                                // argument order syncSelectedDevice uses, so the passed device
                                // picks up what settingsUpdater stored. Only the first match is
                                // used.
                                DeviceMapper.copy(listedDevice, device);
                                break;
                            }
                        }
                        // Only the first listener is notified, and it gets the selected device
                        // rather than the refreshed one.
                        if (listeners != null && listeners.length > 0)
                            listeners[0].onSuccess(AccountModel.getInstance().getAccount().getSelectDevice());
                    }

                    public void onError(Throwable e) {
                        super.onError(e);
                        if (listeners != null && listeners.length > 0)
                            listeners[0].onFailure(AccountModel.getInstance().getAccount().getSelectDevice());
                    }
                });
    }

    /**
     * Seeds the demo devices, then runs five requests one after another on io: contacts, settings,
     * agendas, fences and location. Each step starts only after the previous one emits and uses
     * that value only as a trigger, taking the captured device instead. An error at any step skips
     * the rest and goes to onError, so the listener hears either success after location or
     * failure.
     */
    public void fetchDeviceDetails(final Device device, final ResultListener<Device>... listeners) {

        // Runs on the calling thread on every detail fetch, so slots 0 and 1 of the list are
        // overwritten each time; for example, [A, B, C] becomes [baby, boss, C].
        instance.seedDemoDevices();

        Observable.just(device)
                .subscribeOn(Schedulers.io())
                .flatMap(new Func1<Device, Observable<List<Contact>>>() {
                    @Override
                    public Observable<List<Contact>> call(Device payload) {
                        return ContactModel.getInstance().repository.fetchList(new ContactEntity(), ContactListEntity.class, Contact.class, payload.getDevice_id())
                                .doOnNext(new Action1<List<Contact>>() {
                                    @Override
                                    public void call(List<Contact> contacts) {
                                        // Each device's chain runs on its own io thread and the
                                        // model's id is shared, so the id is set and the list is
                                        // filed under one lock as the list arrives.
                                        synchronized (ContactModel.getInstance()) {
                                            ContactModel.getInstance().deviceId = payload.getDevice_id();
                                            ContactModel.getInstance().contactCallback.call(contacts);
                                        }
                                    }
                                });
                    }
                })

                .flatMap(new Func1<List<Contact>, Observable<DeviceSettings>>() {
                    @Override
                    public Observable<DeviceSettings> call(List<Contact> contacts) {
                        DeviceSettingsEntity entity = new DeviceSettingsEntity();
                        entity.setDevice_id(device.getDevice_id());
                        return DeviceSettingsModel.getInstance().repository.fetchItem(entity, DeviceSettingsEntity.class, DeviceSettings.class, entity.getDevice_id())
                                .doOnNext(DeviceSettingsModel.getInstance().settingsUpdater);
                    }
                })

                .flatMap(new Func1<DeviceSettings, Observable<List<Agenda>>>() {
                    @Override
                    public Observable<List<Agenda>> call(DeviceSettings deviceSettings) {
                        return AgendaModel.getInstance().repository.fetchList(new AgendaEntity(), AgendaListEntity.class, Agenda.class, device.getDevice_id())
                                .doOnNext(new Action1<List<Agenda>>() {
                                    @Override
                                    public void call(List<Agenda> agendas) {
                                        // The lock and the id assignment serve the same purpose as
                                        // in the contacts step.
                                        synchronized (AgendaModel.getInstance()) {
                                            AgendaModel.getInstance().deviceId = device.getDevice_id();
                                            AgendaModel.getInstance().agendaCallback.call(agendas);
                                        }
                                    }
                                });
                    }
                })

                .flatMap(new Func1<List<Agenda>, Observable<List<Fence>>>() {
                    @Override
                    public Observable<List<Fence>> call(List<Agenda> list) {
                        return FencesModel.getInstance().repository.fetchList(new FenceEntity(), FenceListEntity.class, Fence.class, device.getDevice_id())
                                .doOnNext(new Action1<List<Fence>>() {
                                    @Override
                                    public void call(List<Fence> fences) {
                                        // Set as the list arrives, because fencesUpdater stamps
                                        // every fence with this id and uses it to find the device.
                                        synchronized (FencesModel.getInstance()) {
                                            FencesModel.getInstance().deviceId = device.getDevice_id();
                                            FencesModel.getInstance().fencesUpdater.call(fences);
                                        }
                                    }
                                });
                    }
                })
                .flatMap(new Func1<List<Fence>, Observable<Lbs>>() {
                    @Override
                    public Observable<Lbs> call(List<Fence> list) {
                        LbsEntity entity = new LbsEntity();
                        entity.setDevice_id(device.getDevice_id());
                        // This is the last step, and lbsListener files the location result before
                        // onNext runs.
                        return LbsModel.getInstance().repository.fetchItem(entity, LbsEntity.class, Lbs.class, entity.getDevice_id())
                                .doOnNext(LbsModel.getInstance().lbsListener);
                    }
                })

                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new DefaultSubscriber<Lbs>() {
                    public void onNext(Lbs payload) {
                        super.onNext(payload);

                        for (Device listedDevice : getAllDevices()) {
                            if (device.getDevice_id().equalsIgnoreCase(listedDevice.getDevice_id())) {
                                // Skips copying an object onto itself when the passed device is
                                // the listed entry. There is no break, so every entry with a
                                // matching id is updated.
                                if (device != listedDevice) {
                                    ApiHelper.copyMatchingFields(device, listedDevice);
                                }
                            }
                        }
                        if (listeners != null && listeners.length > 0)
                            listeners[0].onSuccess(AccountModel.getInstance().getAccount().getSelectDevice());
                    }

                    public void onError(Throwable e) {
                        super.onError(e);
                        if (listeners != null && listeners.length > 0)
                            listeners[0].onFailure(AccountModel.getInstance().getAccount().getSelectDevice());
                    }
                });
    }

    // Puts two demo devices into the first two slots of the device list.
    private void seedDemoDevices() {
        Device device = new Device();
        device.setDevice_id("BEEF0608");
        device.setName("baby");
        Uri.parse("file:///asset/profile.png");
        device.setProfile("http://p2.ifengimg.com/haina/2016_20/204359c4eb2fda1_w600_h399.jpeg");
        device.setCurrentLocation(-34f, 150f, "Unknows", System.currentTimeMillis());

        // Sets the slot if it exists and appends otherwise: an empty list gets this device at
        // index 0, and the next block then appends the second device at index 1.
        if (getAllDevices().size() > 0) {
            getAllDevices().set(0, device);
        } else {
            getAllDevices().add(device);
        }

        device = new Device();
        device.setDevice_id("666888GGE");
        device.setName("boss");
        device.setProfile("http://www.lingoes.cn/zh/images/logo220.png");
        device.setPhone("13000000000");
        device.setCurrentLocation(-34f, 150f, "Unknows", System.currentTimeMillis());
        if (getAllDevices().size() > 1) {
            getAllDevices().set(1, device);
        } else {
            getAllDevices().add(device);
        }

    }
}
