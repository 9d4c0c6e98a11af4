#!/bin/sh
# Makes the example deploy unit: make-deploy-unit.sh FOLDER PROJECT FEC... writes the Eclipse project PROJECT into
# FOLDER, with the start scripts and an instance file in src/test/<FEC>/ for each FEC and the binaries in
# build/bin/x86_64/. Scripts and binaries are one stand-in: they print lines with the FESA colour codes and run until
# SIGINT (a colour code split over three writes among them); "-arch" prints the architecture; "-g" runs the program under gdbserver on port 46697.
set -e
dir=$1 project=$2
shift 2
mkdir -p "$dir/build/bin/x86_64"
cat > "$dir/.project" <<END
<?xml version="1.0" encoding="UTF-8"?>
<projectDescription><name>$project</name><comment></comment><projects></projects><buildSpec></buildSpec><natures></natures></projectDescription>
END
program=$dir/build/bin/x86_64/${project}_M
cat > "$program" <<'END'
#!/bin/bash
case "$1" in
-arch) uname -m; exit 0;;
-g) exec gdbserver 0.0.0.0:46697 "$0";;
esac
trap 'kill $! 2>/dev/null; printf "\033[33mstopped by SIGINT\033[39m\n"; exit 0' INT
trap 'kill $! 2>/dev/null; exit 1' HUP TERM
printf 'started %s %s\n' "${0##*/}" "$*"
printf 'split \033['; sleep 0.3; printf 3; sleep 0.3; printf '1mcode\033[39m\n\n\nafter breaks\n'
printf '\033[32minfo line\033[39m\n\033[33mwarning line\033[39m\n\033[36mdebug line\033[39m\n\033[31merror line\033[39m\nplain line\n'
sleep 100000 &
wait
END
chmod +x "$program"
cp -p "$program" "$dir/build/bin/x86_64/${project}_S"
cp -p "$program" "$dir/build/bin/x86_64/${project}_R"
for fec; do
	mkdir -p "$dir/src/test/$fec"
	echo '<instance/>' > "$dir/src/test/$fec/DeviceData_$project.instance"
	for mode in M S R; do
		cp -p "$program" "$dir/src/test/$fec/startManually_${project}_$mode.sh"
	done
done
