package fr.galvirio.flegtWatch.app.model;

import com.google.gson.annotations.SerializedName;

/**
 * The user described by the server's describeUser request, read from JSON through Gson.
 */
public class User {
    @SerializedName("email") private String email;
    @SerializedName("firstName") private String firstName;
    @SerializedName("lastName") private String lastName;

    public String getEmail() { return email;}
    public String getFirstName() { return firstName;}
    public String getLastName() { return lastName;}
}
