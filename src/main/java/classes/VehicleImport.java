/*
 * Holds one imported vehicle row as plain strings, with the owner named by member number and
 * member name. getMemberNo tidies member numbers that arrive in numeric form.
 */
package classes;

public class VehicleImport {
    private String regNo;
    private String fleetNumber;
    private String memberNo;
    private String memberName;
    private String vehicleMake;
    private String vehicleModel;
    private String alias;

    public String getRegNo() {
        return regNo;
    }

    public void setRegNo(String regNo) {
        this.regNo = regNo;
    }

    public String getFleetNumber() {
        return fleetNumber;
    }

    public void setFleetNumber(String fleetNumber) {
        this.fleetNumber = fleetNumber;
    }

    /**
     * "1024.0" is trimmed, ends in ".0" and is parsed, giving "1024". "007.0" gives "7". Values
     * that fail the parse, such as "A12.0" or "3000000000.0" (beyond int range), come back raw and
     * untrimmed, as do one-character or null values.
     */
    public String getMemberNo() {
        // Drops a trailing ".0" from numeric member numbers
        try{
            String mNo = memberNo.trim();
            String lastTwo = mNo.substring(mNo.length()-2, mNo.length());
            if (lastTwo.equals(".0")){
                return Integer.parseInt(mNo.substring(0, mNo.length()-2))+"";
            }
        }catch (Exception e){

        }
        return memberNo;
    }

    public void setMemberNo(String memberNo) {
        this.memberNo = memberNo;
    }

    public String getMemberName() {
        return memberName;
    }

    public void setMemberName(String memberName) {
        this.memberName = memberName;
    }

    public String getVehicleMake() {
        return vehicleMake;
    }

    public void setVehicleMake(String vehicleMake) {
        this.vehicleMake = vehicleMake;
    }

    public String getVehicleModel() {
        return vehicleModel;
    }

    public void setVehicleModel(String vehicleModel) {
        this.vehicleModel = vehicleModel;
    }

    public String getAlias() {
        return alias;
    }

    public void setAlias(String alias) {
        this.alias = alias;
    }
}
