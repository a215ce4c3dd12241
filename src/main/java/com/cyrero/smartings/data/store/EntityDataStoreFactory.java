/*
 * Builds the DataStore for an entity by matching the runtime class's simple name against the
 * values in EntityClazz. createDataStore is the usual entry point. It sends every kind except
 * current-uid to createRemoteDataStore, which wires a fresh EntityJsonMapper into the matching API
 * object and wraps that API in a repository. The current-uid kind gets a repository over the data
 * source alone. createDiskDataStore builds cache-package repositories for the account and
 * device-settings kinds only. Every repository shares the one DataSource fixed at construction,
 * and a name that matches no branch ends in IllegalArgumentException.
 */
package com.cyrero.smartings.data.store;

import android.content.Context;
import android.util.Log;

import com.cyrero.smartings.data.cache.DataSource;
import com.cyrero.smartings.data.cache.LocalDataSource;
import com.cyrero.smartings.data.entity.AccountEntity;
import com.cyrero.smartings.data.entity.ActInfoEntity;
import com.cyrero.smartings.data.entity.AgendaEntity;
import com.cyrero.smartings.data.entity.BadgeEntity;
import com.cyrero.smartings.data.entity.BaseEntity;
import com.cyrero.smartings.data.entity.CmsEntity;
import com.cyrero.smartings.data.entity.ContactEntity;
import com.cyrero.smartings.data.entity.CurrentUidEntity;
import com.cyrero.smartings.data.entity.DailyGoalInfoEntity;
import com.cyrero.smartings.data.entity.DeviceEntity;
import com.cyrero.smartings.data.entity.DeviceSettingsEntity;
import com.cyrero.smartings.data.entity.FenceEntity;
import com.cyrero.smartings.data.entity.FileEntity;
import com.cyrero.smartings.data.entity.HealthInfoEntity;
import com.cyrero.smartings.data.entity.HealthSummaryInfoEntity;
import com.cyrero.smartings.data.entity.LbsEntity;
import com.cyrero.smartings.data.entity.SportDataTimeStampEntity;
import com.cyrero.smartings.data.entity.TimeLineEntity;
import com.cyrero.smartings.data.entity.TodayInfoEntity;
import com.cyrero.smartings.data.entity.VcsEntity;
import com.cyrero.smartings.data.entity.WorkoutEntity;
import com.cyrero.smartings.data.entity.mapper.EntityJsonMapper;
import com.cyrero.smartings.data.entity.tmp.EntityClazz;
import com.cyrero.smartings.data.net.impl.AccountApiImpl;
import com.cyrero.smartings.data.net.impl.ActInfoApiImpl;
import com.cyrero.smartings.data.net.impl.AgendaApiImpl;
import com.cyrero.smartings.data.net.impl.BadgeApiImpl;
import com.cyrero.smartings.data.net.impl.CmsApiImpl;
import com.cyrero.smartings.data.net.impl.ContactApiImpl;
import com.cyrero.smartings.data.net.impl.DailyGoalApiImpl;
import com.cyrero.smartings.data.net.impl.DeviceApiImpl;
import com.cyrero.smartings.data.net.impl.DeviceSettingsApiImpl;
import com.cyrero.smartings.data.net.impl.FenceApiImpl;
import com.cyrero.smartings.data.net.impl.FileApiImpl;
import com.cyrero.smartings.data.net.impl.HealthInfoApiImpl;
import com.cyrero.smartings.data.net.impl.HealthSummaryInfoApiImpl;
import com.cyrero.smartings.data.net.impl.LbsApiImpl;
import com.cyrero.smartings.data.net.impl.RestApiImpl;
import com.cyrero.smartings.data.net.impl.SportDataTimeStampApiImpl;
import com.cyrero.smartings.data.net.impl.TimeLineApiImpl;
import com.cyrero.smartings.data.net.impl.TodayInfoApiImpl;
import com.cyrero.smartings.data.net.impl.VcsApiImpl;
import com.cyrero.smartings.data.net.impl.WorkoutApiImpl;
import com.cyrero.smartings.data.repository.EntityRepository;
import com.cyrero.smartings.data.repository.impl.cache.CurrentUidRepository;
import com.cyrero.smartings.data.repository.impl.AccountRepository;
import com.cyrero.smartings.data.repository.impl.ActInfoRepository;
import com.cyrero.smartings.data.repository.impl.AgendaRepository;
import com.cyrero.smartings.data.repository.impl.BadgeRepository;
import com.cyrero.smartings.data.repository.impl.CmsRepository;
import com.cyrero.smartings.data.repository.impl.ContactRepository;
import com.cyrero.smartings.data.repository.impl.DailyGoalInfoRepository;
import com.cyrero.smartings.data.repository.impl.DeviceRepository;
import com.cyrero.smartings.data.repository.impl.DeviceSettingsRepository;
import com.cyrero.smartings.data.repository.impl.FenceRepository;
import com.cyrero.smartings.data.repository.impl.FileRepository;
import com.cyrero.smartings.data.repository.impl.HealthInfoRepository;
import com.cyrero.smartings.data.repository.impl.HealthSummaryInfoRepository;
import com.cyrero.smartings.data.repository.impl.LbsRepository;
import com.cyrero.smartings.data.repository.impl.SportDataTimeStampRepository;
import com.cyrero.smartings.data.repository.impl.TimeLineRepository;
import com.cyrero.smartings.data.repository.impl.TodayInfoRepository;
import com.cyrero.smartings.data.repository.impl.VcsRepository;
import com.cyrero.smartings.data.repository.impl.WorkoutRepository;

/**
 * Factory that creates different implementations of a {@link DataStore}.
 */
public class EntityDataStoreFactory<T extends BaseEntity> {
    /**
     * Log tag for the class-name trace written at the start of createDataStore.
     */
    private final static String tag="EntityDataStoreFactory";
    /**
     * Holds the application context taken in the constructor; every API object built here receives
     * this one, so none of them keeps a reference to the caller's own context, such as an
     * Activity.
     */
    private final Context context;
    /**
     * Shared by every repository the factory builds. The constructor takes a raw DataSource, and
     * each branch casts it to DataSource of its own entity type. Generic casts are erased at run
     * time, so they never fail at this point.
     */
    private DataSource<T> dataSource;

    /**
     *动态创建 DataStore的构造方法
     */
    public EntityDataStoreFactory(Context context, DataSource dataSource) {
        // Both arguments are required: a null fails here with IllegalArgumentException, before any
        // field is set, instead of later inside an API or repository.
        if (context == null || dataSource == null) {
            throw new IllegalArgumentException("Constructor parameters cannot be null!!!");
        }
        // getApplicationContext is called on the argument, so the null check above must come
        // first, or this line would throw NullPointerException.
        this.context = context.getApplicationContext();
        this.dataSource=dataSource;
    }
    /**
     * Convenience constructor that delegates with a new LocalDataSource, built from the same
     * context, as the shared data source.
     */
    public EntityDataStoreFactory(Context context) {
        this(context,new LocalDataSource(context));
    }

    /**
     * Create {@link DataStore} for the class of the given entity.
     * 工厂方法
     */
    public DataStore createDataStore(T t) {
        // t.getClass() is called here first, so a null entity throws NullPointerException before
        // any dispatch; unlike createRemoteDataStore, this method has no null branch.
        Log.d(tag, "t class name:" + t.getClass().getSimpleName());

        // Dispatch compares the runtime class's simple name, without its package, to each
        // EntityClazz value in turn and takes the first exact match, so a subclass matches only if
        // its own simple name is listed. The cast to the store interface is checked at run time:
        // if the repository does not implement AccountStore, a ClassCastException is thrown here
        // rather than at the caller.
        if(t.getClass().getSimpleName().equals(EntityClazz.ACCOUNT_ENTITY.getValue())){
            return (AccountStore)createRemoteDataStore(t);
        }else if(t.getClass().getSimpleName().equals(EntityClazz.CURRENT_UID_ENTITY.getValue())){
            // The current-uid kind is the only kind served without a network API: its repository
            // is built over the shared data source alone. Handling it here matters because
            // createRemoteDataStore returns null for this kind.
            return new CurrentUidRepository((DataSource<CurrentUidEntity>)dataSource);
        }else if(t.getClass().getSimpleName().equals(EntityClazz.FILE_ENTITY.getValue())){
            // Handed out as FileStore, the type that adds upload and download calls over the
            // generic operations.
            return (FileStore)createRemoteDataStore(t);
        }else if(t.getClass().getSimpleName().equals(EntityClazz.LBS_ENTITY.getValue())){
            return (LbsStore)createRemoteDataStore(t);
        }else if(t.getClass().getSimpleName().equals(EntityClazz.ACT_INFO_ENTITY.getValue())){
            return (ActInfoStore)createRemoteDataStore(t);
        }else if(t.getClass().getSimpleName().equals(EntityClazz.VCS_ENTITY.getValue())){
            // Handed out as VcsStore so callers can reach sendVcode.
            return (VcsStore)createRemoteDataStore(t);
        }else if(t.getClass().getSimpleName().equals(EntityClazz.CMS_ENTITY.getValue())){
            return (CmsStore)createRemoteDataStore(t);
        }else if(t.getClass().getSimpleName().equals(EntityClazz.CONTACT_ENTITY.getValue())){
            return (ContactStore)createRemoteDataStore(t);
        }else if(t.getClass().getSimpleName().equals(EntityClazz.DEVICE_ENTITY.getValue())){
            return (DeviceStore)createRemoteDataStore(t);
        }else if(t.getClass().getSimpleName().equals(EntityClazz.DEVICE_SETTINGS_ENTITY.getValue())){
            // createDiskDataStore serves this same kind from the cache package; this branch gives
            // the remote repository instead.
            return (DeviceSettingsStore)createRemoteDataStore(t);
        }else if(t.getClass().getSimpleName().equals(EntityClazz.FENCE_ENTITY.getValue())){
            return (FenceStore)createRemoteDataStore(t);
        }else if(t.getClass().getSimpleName().equals(EntityClazz.AGENDA_ENTITY.getValue())){
            // Every value tested here, apart from current-uid, needs a matching branch in
            // createRemoteDataStore; otherwise that method throws IllegalArgumentException even
            // though this one matched.
            return (AgendaStore)createRemoteDataStore(t);
        }else if(t.getClass().getSimpleName().equals(EntityClazz.BADGE_ENTITY.getValue())){
            return (BadgeStore)createRemoteDataStore(t);
        }else if(t.getClass().getSimpleName().equals(EntityClazz.HEART_INFO_ENTITY.getValue())) {
            // The HEART_INFO_ENTITY constant selects HealthInfoStore here and HealthInfoRepository
            // in createRemoteDataStore, so renaming or splitting the value must change both
            // places.
            return (HealthInfoStore) createRemoteDataStore(t);
        }else if(t.getClass().getSimpleName().equals(EntityClazz.TIMELINE_ENTITY.getValue())){
            return (TimeLineStore) createRemoteDataStore(t);
        }else if(t.getClass().getSimpleName().equals(EntityClazz.HEALTH_SUMMARY_INFO_ENTITY.getValue())){
            return (HealthSummaryInfoStore)createRemoteDataStore(t);
        }else if (t.getClass().getSimpleName().equals(EntityClazz.SPORT_DATA_TIME_STAMP.getValue())){
            // SportDataTimeStampStore declares nothing beyond DataStore, so this cast only checks
            // the repository's type.
            return  (SportDataTimeStampStore) createRemoteDataStore(t);
        }else if(t.getClass().getSimpleName().equals(EntityClazz.WORKOUT_ENITITY.getValue())){
            return (WorkoutStore)createRemoteDataStore(t);
        }else if(t.getClass().getSimpleName().equals(EntityClazz.DAILYGOAL_ENITITY.getValue())){
            return (DailyGoalStore)createRemoteDataStore(t);
        }else if(t.getClass().getSimpleName().equals(EntityClazz.TODAY_INFO_ENTITY.getValue())){
            // Returned without any store-interface cast, so no type check is made here and callers
            // see only the generic DataStore operations.
            return createRemoteDataStore(t);
        } else{
                // Any entity class not listed above ends here.
                throw new IllegalArgumentException("Class Name is Wrong!");
        }
    }

    /**
     * Creates a remote DataStore.
     * @return {@link DataStore}
     */
    public  DataStore createRemoteDataStore(T t) {
      // A null entity is the only case that builds a generic store, an EntityRepository over
      // RestApiImpl typed by T rather than by a specific entity. createDataStore never reaches
      // this branch, because it has already thrown on null.
      if(t==null){
          EntityJsonMapper<T> entityJsonMapper=new EntityJsonMapper<>();
          RestApiImpl<T> restApi=new RestApiImpl<>(context,entityJsonMapper);
            return new EntityRepository<>(restApi,dataSource);
      }else if(t.getClass().getSimpleName().equals(EntityClazz.ACCOUNT_ENTITY.getValue())){
          // Each branch pairs an API and a repository for one entity type, and all of them get the
          // same shared dataSource.
          EntityJsonMapper<AccountEntity> accountEntityJsonMapper=new EntityJsonMapper<>();
          AccountApiImpl accountApiImpl=new AccountApiImpl(context,accountEntityJsonMapper);
          // Remote account repository. The cache-package AccountRepository built in
          // createDiskDataStore shares its simple name, which is why the full name is used there.
          return new AccountRepository(accountApiImpl,(DataSource<AccountEntity>) dataSource);
      }else if(t.getClass().getSimpleName().equals(EntityClazz.CURRENT_UID_ENTITY.getValue())){
          // Returns null for the current-uid kind rather than a store, so a caller reaching this
          // method directly must check the result; createDataStore avoids this by building
          // CurrentUidRepository itself.
          return null;
      }else if(t.getClass().getSimpleName().equals(EntityClazz.FILE_ENTITY.getValue())){
          // Each call builds a new mapper, API and repository, and nothing is cached, so two calls
          // for the same kind share only the context and the data source.
          EntityJsonMapper<FileEntity> fileEntityJsonMapper=new EntityJsonMapper<>();
          FileApiImpl fileApi=new FileApiImpl(context,fileEntityJsonMapper);
          return new FileRepository(fileApi,(DataSource<FileEntity>)dataSource);
      }else if(t.getClass().getSimpleName().equals(EntityClazz.LBS_ENTITY.getValue())){
          EntityJsonMapper<LbsEntity> lbsEntityJsonMapper=new EntityJsonMapper<>();
          LbsApiImpl lbsApi=new LbsApiImpl(context,lbsEntityJsonMapper);
          return new LbsRepository(lbsApi, (DataSource<LbsEntity>) dataSource);
      }else if(t.getClass().getSimpleName().equals(EntityClazz.ACT_INFO_ENTITY.getValue())){
         EntityJsonMapper<ActInfoEntity> actInfoEntityJsonMapper=new EntityJsonMapper<>();
          ActInfoApiImpl actInfoApi=new ActInfoApiImpl(context,actInfoEntityJsonMapper);
          return new ActInfoRepository(actInfoApi,(DataSource<ActInfoEntity>)dataSource);
      }else if(t.getClass().getSimpleName().equals(EntityClazz.VCS_ENTITY.getValue())){
          EntityJsonMapper<VcsEntity>  vcsEntityJsonMapper=new EntityJsonMapper<>();
          VcsApiImpl  vcsApi=new VcsApiImpl(context,vcsEntityJsonMapper);
          return new VcsRepository(vcsApi,(DataSource<VcsEntity>)dataSource);
      }else if(t.getClass().getSimpleName().equals(EntityClazz.CMS_ENTITY.getValue())){
          EntityJsonMapper<CmsEntity>  cmsEntityJsonMapper=new EntityJsonMapper<>();
          CmsApiImpl  cmsApi=new CmsApiImpl(context,cmsEntityJsonMapper);
          return new CmsRepository(cmsApi,(DataSource<CmsEntity>)dataSource);
      }else if(t.getClass().getSimpleName().equals(EntityClazz.CONTACT_ENTITY.getValue())){
          EntityJsonMapper<ContactEntity>  contactEntityJsonMapper=new EntityJsonMapper<>();
          ContactApiImpl  contactApi=new ContactApiImpl(context,contactEntityJsonMapper);
          return new ContactRepository(contactApi,(DataSource<ContactEntity>)dataSource);
      }else if(t.getClass().getSimpleName().equals(EntityClazz.DEVICE_ENTITY.getValue())){
          EntityJsonMapper   deviceEntityJsonMapper=new EntityJsonMapper<>();
          DeviceApiImpl  deviceApi=new DeviceApiImpl(context,deviceEntityJsonMapper);
          return new DeviceRepository(deviceApi,(DataSource<DeviceEntity>)dataSource);
      }else if(t.getClass().getSimpleName().equals(EntityClazz.DEVICE_SETTINGS_ENTITY.getValue())){
          EntityJsonMapper<DeviceSettingsEntity>  deviceSettingsEntityJsonMapper=new EntityJsonMapper<>();
          DeviceSettingsApiImpl  deviceSettingsApi=new DeviceSettingsApiImpl(
                  context,deviceSettingsEntityJsonMapper);
          // Remote device-settings repository; createDiskDataStore builds the cache-package
          // variant for the same kind over the same data source.
          return new DeviceSettingsRepository(deviceSettingsApi,(DataSource<DeviceSettingsEntity>)dataSource);
      }else if(t.getClass().getSimpleName().equals(EntityClazz.FENCE_ENTITY.getValue())){
          EntityJsonMapper<FenceEntity> fenceEntityJsonMapper=new EntityJsonMapper<>();
          FenceApiImpl fenceAPi=new FenceApiImpl(context,fenceEntityJsonMapper);
          return new FenceRepository(fenceAPi,(DataSource<FenceEntity>)dataSource);
      }else if(t.getClass().getSimpleName().equals(EntityClazz.AGENDA_ENTITY.getValue())){
          EntityJsonMapper<AgendaEntity> agendaEntityJsonMapper=new EntityJsonMapper<>();
          AgendaApiImpl agendaApi=new AgendaApiImpl(context,agendaEntityJsonMapper);
          return new AgendaRepository(agendaApi,(DataSource<AgendaEntity>)dataSource);
      }else if(t.getClass().getSimpleName().equals(EntityClazz.BADGE_ENTITY.getValue())){
          EntityJsonMapper<BadgeEntity> badgeEntityJsonMapper=new EntityJsonMapper<>();
          BadgeApiImpl  badgeApi=new BadgeApiImpl(context,badgeEntityJsonMapper);
          return new BadgeRepository(badgeApi,(DataSource<BadgeEntity>)dataSource);
      }else if(t.getClass().getSimpleName().equals(EntityClazz.HEART_INFO_ENTITY.getValue())){
          EntityJsonMapper<HealthInfoEntity> healthInfoEntityJsonMapper=new EntityJsonMapper<>();
          HealthInfoApiImpl healthInfoApi=new HealthInfoApiImpl(context,healthInfoEntityJsonMapper);
          return new HealthInfoRepository(healthInfoApi,(DataSource<HealthInfoEntity>)dataSource);
        }else if (t.getClass().getSimpleName().equals(EntityClazz.SPORT_DATA_TIME_STAMP.getValue())){
          EntityJsonMapper<SportDataTimeStampEntity> sportDataTimeStampEntityJsonMapper=new EntityJsonMapper<>();
          SportDataTimeStampApiImpl sportDataTimeStampApi=new SportDataTimeStampApiImpl(context,sportDataTimeStampEntityJsonMapper);
          return new SportDataTimeStampRepository(sportDataTimeStampApi,(DataSource<SportDataTimeStampEntity>)dataSource);
      }else if(t.getClass().getSimpleName().equals(EntityClazz.TIMELINE_ENTITY.getValue())){
          EntityJsonMapper<TimeLineEntity> timeLineEntityJsonMapper=new EntityJsonMapper<>();
          TimeLineApiImpl timeLineApi=new TimeLineApiImpl(context,timeLineEntityJsonMapper);
          // createDataStore casts this repository to TimeLineStore, so it must implement
          // getTimeLine.
          return new TimeLineRepository(timeLineApi,(DataSource<TimeLineEntity>)dataSource);
      }else if(t.getClass().getSimpleName().equals(EntityClazz.HEALTH_SUMMARY_INFO_ENTITY.getValue())){
          EntityJsonMapper<HealthSummaryInfoEntity> healthSummaryInfoEntityJsonMapper=new EntityJsonMapper<>();
          HealthSummaryInfoApiImpl healthSummaryInfoApi=new HealthSummaryInfoApiImpl(context,healthSummaryInfoEntityJsonMapper);
          return new HealthSummaryInfoRepository(healthSummaryInfoApi,(DataSource<HealthSummaryInfoEntity>)dataSource);
      }else if(t.getClass().getSimpleName().equals(EntityClazz.WORKOUT_ENITITY.getValue())){
            EntityJsonMapper<WorkoutEntity> workoutEntityEntityJsonMapper = new EntityJsonMapper<>();
            WorkoutApiImpl workoutApi = new WorkoutApiImpl(context, workoutEntityEntityJsonMapper);
            return new WorkoutRepository(workoutApi,(DataSource<WorkoutEntity>)dataSource);
      }else if(t.getClass().getSimpleName().equals((EntityClazz.DAILYGOAL_ENITITY.getValue()))){
            EntityJsonMapper<DailyGoalInfoEntity> dailyGoalEntityJsonMapper=new EntityJsonMapper<>();
            DailyGoalApiImpl dailyGoalApi=new DailyGoalApiImpl(context,dailyGoalEntityJsonMapper);
            // createDataStore casts this repository to DailyGoalStore, so it backs the
            // saveDailyGoal call.
            return new DailyGoalInfoRepository(dailyGoalApi,(DataSource<DailyGoalInfoEntity>)dataSource);
      }else if(t.getClass().getSimpleName().equals(EntityClazz.TODAY_INFO_ENTITY.getValue())){
            EntityJsonMapper<TodayInfoEntity> todayInfoEntityEntityJsonMapper=new EntityJsonMapper<>();
            TodayInfoApiImpl todayInfoApi=new TodayInfoApiImpl(context,todayInfoEntityEntityJsonMapper);
            // createDataStore hands out TodayInfoRepository with no interface cast.
            return new TodayInfoRepository(todayInfoApi,(DataSource<TodayInfoEntity>)dataSource);
      }else{
          // Reached for any non-null entity whose simple name matches none of the values above.
          throw new IllegalArgumentException("DataStore factory create datastore failed!"
                  +
                  "Class Name is Wrong!");
      }

    }

    /**
     * Create {@link DataStore} to disk storage.
     */
    public  DataStore createDiskDataStore(T t) {
       // Unlike createDataStore, a null entity here gives IllegalArgumentException rather than
       // NullPointerException, and this method has no generic fallback.
       if(t==null){
           throw new IllegalArgumentException("DataStore factory create datastore failed!"
                   +
                   "Class Name is Wrong!");
       }else if (t.getClass().getSimpleName().equals(EntityClazz.ACCOUNT_ENTITY.getValue())){
           // Fully qualified because the remote AccountRepository is imported under the same
           // simple name; this cache version takes only the shared data source, with no API.
           return new com.cyrero.smartings.data.repository.impl.cache.AccountRepository((DataSource<AccountEntity>)dataSource);
       }else if(t.getClass().getSimpleName().equals(EntityClazz.DEVICE_SETTINGS_ENTITY.getValue())) {
           // Cache-package device-settings repository, also built from the data source alone.
           return new com.cyrero.smartings.data.repository.impl.cache.DeviceSettingsRepository((DataSource<DeviceSettingsEntity>) dataSource);
       }else{
           // Every other kind, including those createRemoteDataStore supports, is rejected here,
           // because this factory has only the two cache repositories.
           throw new IllegalArgumentException("DataStore factory create datastore failed!"
                   +
                   "Class Name is Wrong!");
       }
    }

}
