/*
 * Holds one child's id, name, nickname, sex, avatar color and photo URL. The values are set only
 * in the constructor, and the only logic is a default avatar color.
 */
package com.nortavel.app;

/**
 * Modelo de datos para un niño (hijo) mostrado en el login.
 */
public class HijoModel {
    private final int id;
    private final String nombre;
    private final String nickname;
    private final String sexo;
    private final String avatarColor;
    private final String fotoUrl;

    public HijoModel(int id, String nombre, String nickname, String sexo, String avatarColor, String fotoUrl) {
        this.id = id;
        this.nombre = nombre;
        this.nickname = nickname;
        this.sexo = sexo;
        // A null or empty color becomes "#6C63FF", so getAvatarColor never returns null or an
        // empty string.
        this.avatarColor = (avatarColor != null && !avatarColor.isEmpty()) ? avatarColor : "#6C63FF";
        this.fotoUrl = fotoUrl;
    }

    public int getId() { return id; }
    public String getNombre() { return nombre; }
    public String getNickname() { return nickname; }
    public String getSexo() { return sexo; }
    public String getAvatarColor() { return avatarColor; }
    public String getFotoUrl() { return fotoUrl; }
}
