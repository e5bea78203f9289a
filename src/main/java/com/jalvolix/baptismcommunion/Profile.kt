/*
 * Holds a profile as an ActiveAndroid row: a name, file and JSON text fields, a photo URI string,
 * nilavaram and a template number.
 */
package com.jalvolix.baptismcommunion

import com.activeandroid.Model
import com.activeandroid.annotation.Column
import com.activeandroid.annotation.Table

/**
 * Every parameter has a default, so `Profile()` builds an empty row, with templatenumber starting
 * at 1.
 */
@Table(name = "baptisminvitationsprofile")
class Profile(
    @field:Column(name = "name") var name: String = "",
    @field:Column(name = "filename") var filename: String = "",
    @field:Column(name = "cardjson") var cardjson: String = "",
    @field:Column(name = "savedjson") var savedjson: String = "",
    @field:Column(name = "photo") var photo: String = "",
    @field:Column(name = "nilavaram") var nilavaram: String = "",
    @field:Column(name = "templatenumber") var templatenumber: Int = 1
) : Model()
