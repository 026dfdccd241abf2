package fr.galvirio.flegtWatch.app.utils.net;

import fr.galvirio.flegtWatch.app.model.Event;
import fr.galvirio.flegtWatch.app.model.MonitoredArea;
import fr.galvirio.flegtWatch.app.model.User;

import java.util.List;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.http.GET;
import retrofit2.http.Path;
import retrofit2.http.Query;

public interface RequestService {
    String BASE_URL = "https://app-server.example/FlegtWatch/";

    // EVENTS
    String EVENT_LIMIT = "50";
    String EVENT_ORDER_DESC = "DESC";
    String EVENT_ORDER_ASC = "ASC";

    /**
     * Get the list of monitored area
     *
     * @return the @MonitoredArea list
     */
    @GET("mission/ma")
    Call<List<MonitoredArea>> listMonitoredAreas();

    /**
     * Login rest request
     *
     * @param username the user
     * @param password the password
     * @return true if the user is login, false otherwise
     */
    @GET("servlet/users?REQUEST=login")
    Call<Boolean> login(@Query(value = "USERNAME", encoded = true) String username, @Query("PASSWORD") String password);

    /**
     * Describe user rest request
     *
     * @return the description of the user
     */
    @GET("servlet/users?REQUEST=describeUser")
    Call<User> describeUser();

    /**
     * Logout rest request
     *
     * @return the server response
     */
    @GET("servlet/users?REQUEST=logout")
    Call<String> logout();

    @GET("watcher/listEvent/{monitoredArea}")
    Call<List<Event>> listEvents(@Path("monitoredArea") String monitoredAreaId);

    @GET("watcher/listEvent/{monitoredArea}")
    Call<List<Event>> listEventsPaginated(@Path("monitoredArea") String monitoredAreaId,
                                          @Query("EVENTID") String firstEventId,
                                          @Query("LIMIT") String limit,
                                          @Query("ORDER") String order);

    @GET("watcher/listEvent/{monitoredArea}")
    List<Event> listEvents(@Path("monitoredArea") String monitoredAreaId, Callback<List<Event>> callback);

}
