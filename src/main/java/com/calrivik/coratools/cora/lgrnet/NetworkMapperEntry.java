package com.calrivik.coratools.cora.lgrnet;

///
/// <summary>
/// Result entry for NetworkMapper.
/// </summary>
///
public class NetworkMapperEntry
{
    ///
    /// <summary>
    /// Gets a value indicating whether this instance is a logger, judged by
    /// its device type code.
    /// </summary>
    ///
    public boolean is_logger()
    {
        boolean rtn;
        // Only the listed device type codes count as loggers. Any other code, including 0 on a new
        // entry, gives false. NetworkMapper uses this to filter the stations-only view.
        switch (device_type)
        {
            case 1:
            case 2:
            case 3:
            case 4:
            case 5:
            case 6:
            case 7:
            case 8:
            case 18:
            case 19:
            case 20:
            case 21:
            case 22:
            case 40:
            case 41:
            case 42:
            case 43:
            case 44:
            case 52:
            case 53:
            case 54:
            case 60:
            case 63:
            case 64:
            case 66:
            case 67:
            {
                rtn = true;
                break;
            }
            default:
            {
                rtn = false;
                break;
            }
        }

        return rtn;
    }

    ///
    /// <summary>
    /// Gets a value indicating whether this instance is a logger with files.
    /// </summary>
    ///
    public boolean has_files()
    {
        boolean rtn;
        // Every code in the list below is also a logger code, so the is_logger() check only
        // rejects non-loggers early.
        rtn = is_logger();
        if (rtn != false)
        {
            switch (device_type)
            {
                case 7:
                case 8:
                case 44:
                case 52:
                case 53:
                case 54:
                case 63:
                case 66:
                case 67:
                {
                    rtn = true;
                    break;
                }
                default:
                {
                    rtn = false;
                    break;
                }
            }
        }
        return rtn;
    }

    ///
    /// <summary>
    /// Gets a value indicating whether this instance supports logger query.
    /// </summary>
    ///
    public boolean supports_logger_query()
    {
        boolean rtn;
        rtn = is_logger();
        if (rtn != false)
        {
            // Logger types outside this list, such as 1 to 5, 18, 20 and 60, give false.
            switch (device_type)
            {
                case 6:
                case 7:
                case 8:
                case 19:
                case 21:
                case 22:
                case 40:
                case 41:
                case 42:
                case 43:
                case 44:
                case 52:
                case 53:
                case 54:
                case 63:
                case 64:
                case 66:
                case 67:
                {
                    rtn = true;
                    break;
                }
                default:
                {
                    rtn = false;
                    break;
                }
            }
        }
        return rtn;
    }

    /// <summary>
    /// Gets a value indicating whether this instance has files.
    /// </summary>
    ///
    public boolean get_has_files()
    {
        boolean rtn;
        rtn = is_logger();
        if (rtn != false)
        {
            // This list is has_files() without code 7: a device of type 7 gives true there and
            // false here.
            switch (device_type)
            {
                case 8:
                case 44:
                case 52:
                case 53:
                case 54:
                case 63:
                case 66:
                case 67:
                {
                    rtn = true;
                    break;
                }
                default:
                {
                    rtn = false;
                    break;
                }
            }
        }

        return rtn;
    }

    /// <summary>
    /// Gets a value indicating whether this instance support date range.
    /// </summary>
    ///
    public boolean get_support_date_range()
    {
        boolean rtn;
        // These four codes all support logger query, so this case is what makes them false. Every
        // other code follows supports_logger_query().
        switch (device_type)
        {
            case 7:
            case 8:
            case 43:
            case 53:
            {
                rtn = false;
                break;
            }
            default:
            {
                rtn = supports_logger_query();
                break;
            }
        }

        return rtn;
    }

    /// <summary>
    /// Gets a value indicating whether this instance supports pause.
    /// </summary>
    ///
    public boolean get_supports_pause()
    {
        boolean rtn;
        // Codes 7, 8 and 53 have files but are excluded here. The remaining types that support
        // pause are 44, 52, 54, 63, 66 and 67.
        switch (device_type)
        {
            case 7:
            case 8:
            case 53:
            {
                rtn = false;
                break;
            }
            default:
            {
                rtn = has_files();
                break;
            }
        }

        return rtn;
    }

    ///
    /// <summary>
    /// The type identifier
    /// </summary>
    ///
    public int device_type;

    ///
    /// <summary>
    /// The object identifier
    /// </summary>
    ///
    public int device_object_id;

    ///
    /// <summary>
    /// The name used when displaying the map in the client program.
    /// </summary>
    ///
    public String name;

    ///
    /// <summary>
    /// The depth of this device in the network map.
    /// </summary>
    ///
    public int level;

    @Override
    public String toString() {
        // This returns the name unchanged; an entry whose name was never set gives null.
        return name;
    }
}
